/*
 * Each get() builds a new configuration object with the config manager supplied by the provider,
 * which registers that object as a property listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityInProcessConsumerConfiguration_Factory implements Factory<ActivityInProcessConsumerConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public ActivityInProcessConsumerConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // Only checked when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public ActivityInProcessConsumerConfiguration get() {  
    return new ActivityInProcessConsumerConfiguration(configManagerProvider.get());
  }

  public static Factory<ActivityInProcessConsumerConfiguration> create(Provider<IConfigManager> configManagerProvider) {  
    return new ActivityInProcessConsumerConfiguration_Factory(configManagerProvider);
  }
}
