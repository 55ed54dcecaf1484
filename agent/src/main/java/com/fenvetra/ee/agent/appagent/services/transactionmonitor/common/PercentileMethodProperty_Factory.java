/*
 * Dagger factory that creates PercentileMethodProperty from the provider's current IConfigManager
 * and makes a new instance on each get. The constructor's assert rejects a null provider only when
 * Java assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PercentileMethodProperty_Factory
    implements Factory<PercentileMethodProperty> {
  private final Provider<IConfigManager> configManagerProvider;

  public PercentileMethodProperty_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public PercentileMethodProperty get() {
    return new PercentileMethodProperty(configManagerProvider.get());
  }

  public static Factory<PercentileMethodProperty> create(
      Provider<IConfigManager> configManagerProvider) {
    return new PercentileMethodProperty_Factory(configManagerProvider);
  }
}
