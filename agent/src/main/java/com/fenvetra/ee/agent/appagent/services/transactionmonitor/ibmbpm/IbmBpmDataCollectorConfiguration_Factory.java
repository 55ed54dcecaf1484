/*
 * Supplies IbmBpmDataCollectorConfiguration instances from a Provider of IConfigManager. Nothing
 * is cached here: each get() fetches a config manager and constructs a new configuration. That new
 * configuration then registers itself as a property listener with the config manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IbmBpmDataCollectorConfiguration_Factory
    implements Factory<IbmBpmDataCollectorConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public IbmBpmDataCollectorConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider) {
    // The null check applies only with JVM assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public IbmBpmDataCollectorConfiguration get() {
    return new IbmBpmDataCollectorConfiguration(configManagerProvider.get());
  }

  public static Factory<IbmBpmDataCollectorConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new IbmBpmDataCollectorConfiguration_Factory(configManagerProvider);
  }
}
