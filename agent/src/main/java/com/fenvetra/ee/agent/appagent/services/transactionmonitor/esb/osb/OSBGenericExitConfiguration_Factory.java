/*
 * Supplies OSBGenericExitConfiguration for dependency injection: get() resolves an IConfigManager
 * from its provider and constructs a new instance, which registers itself as a property listener,
 * so each get() call registers one more object with the config manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OSBGenericExitConfiguration_Factory
    implements Factory<OSBGenericExitConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public OSBGenericExitConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public OSBGenericExitConfiguration get() {
    return new OSBGenericExitConfiguration(configManagerProvider.get());
  }

  public static Factory<OSBGenericExitConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new OSBGenericExitConfiguration_Factory(configManagerProvider);
  }
}
