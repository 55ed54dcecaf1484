/*
 * Builds AxonConfiguration for Dagger by passing the IConfigManager from its provider to the
 * constructor. Every get() creates a new instance, and that construction registers it as a config
 * listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AxonConfiguration_Factory implements Factory<AxonConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public AxonConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Only checked when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public AxonConfiguration get() {
    return new AxonConfiguration(configManagerProvider.get());
  }

  public static Factory<AxonConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new AxonConfiguration_Factory(configManagerProvider);
  }
}
