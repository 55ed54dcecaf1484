/*
 * Supplies SpringMVCNamingConfiguration for dependency injection. Each get() builds a new instance
 * from whatever config manager the provider returns at that moment, and create wraps a provider in
 * such a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringMVCNamingConfiguration_Factory implements Factory<SpringMVCNamingConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public SpringMVCNamingConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // The assert is checked only when the JVM runs with assertions enabled; otherwise a null
    // provider is stored and fails on the first get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public SpringMVCNamingConfiguration get() {  
    return new SpringMVCNamingConfiguration(configManagerProvider.get());
  }

  public static Factory<SpringMVCNamingConfiguration> create(Provider<IConfigManager> configManagerProvider) {  
    return new SpringMVCNamingConfiguration_Factory(configManagerProvider);
  }
}
