/*
 * Builds KafkaConfiguration objects for dependency injection: the factory keeps a provider of the
 * config manager and, on each get call, asks it for a manager and wraps that manager in a new
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class KafkaConfiguration_Factory implements Factory<KafkaConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public KafkaConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public KafkaConfiguration get() {  
    // Each call constructs a fresh KafkaConfiguration, and nothing is cached in this class.
    return new KafkaConfiguration(configManagerProvider.get());
  }

  public static Factory<KafkaConfiguration> create(Provider<IConfigManager> configManagerProvider) {  
    return new KafkaConfiguration_Factory(configManagerProvider);
  }
}
