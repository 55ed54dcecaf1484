/*
 * Builds a TomcatVersionDeterminer for the dependency injection framework by taking an
 * IConfigManager from the held provider each time get() is called; create() is a static shortcut
 * to the constructor.
 */
package com.fenvetra.ee.agent.util.version.determiner;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TomcatVersionDeterminer_Factory implements Factory<TomcatVersionDeterminer> {
  private final Provider<IConfigManager> configManagerProvider;

  public TomcatVersionDeterminer_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * Each call makes a new instance, and that constructor registers the instance with the config
   * manager it is given.
   */
  @Override public TomcatVersionDeterminer get() {
    return new TomcatVersionDeterminer(
        configManagerProvider.get()
        );
  }

  public static Factory<TomcatVersionDeterminer> create(Provider<IConfigManager> configManagerProvider) {
    return new TomcatVersionDeterminer_Factory(configManagerProvider);
  }
}
