/*
 * Implements a Dagger Factory for AgentApiConfiguration. Each get call builds a fresh instance,
 * asking the provider for a config manager at that moment, and create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentApiConfiguration_Factory implements Factory<AgentApiConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public AgentApiConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This check runs only when the JVM has assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public AgentApiConfiguration get() {    
    return new AgentApiConfiguration(configManagerProvider.get());
  }

  public static Factory<AgentApiConfiguration> create(Provider<IConfigManager> configManagerProvider) {    
    return new AgentApiConfiguration_Factory(configManagerProvider);
  }
}
