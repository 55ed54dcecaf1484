/*
 * Dagger-style factory for DataPipelineConfiguration: create wraps an IConfigManager provider, and
 * each get call fetches a config manager from that provider and constructs a new instance. This
 * class caches nothing itself.
 */
package com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DataPipelineConfiguration_Factory implements Factory<DataPipelineConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public DataPipelineConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This null check runs only when assertions are enabled with -ea; otherwise a null provider is
    // stored as is.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public DataPipelineConfiguration get() {  
    return new DataPipelineConfiguration(configManagerProvider.get());
  }

  public static Factory<DataPipelineConfiguration> create(Provider<IConfigManager> configManagerProvider) {    
    return new DataPipelineConfiguration_Factory(configManagerProvider);
  }
}
