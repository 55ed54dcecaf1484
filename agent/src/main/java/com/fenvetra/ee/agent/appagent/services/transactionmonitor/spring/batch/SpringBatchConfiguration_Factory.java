/*
 * Dagger factory that creates a new SpringBatchConfiguration on each get() call, using the config
 * manager from its provider. The factory itself caches nothing, so single-instance behaviour
 * depends on how it is wrapped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringBatchConfiguration_Factory implements Factory<SpringBatchConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
    
  public SpringBatchConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Checked only when assertions are enabled with -ea; otherwise a null provider is stored and
    // fails later in get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public SpringBatchConfiguration get() {    
    return new SpringBatchConfiguration(
        configManagerProvider.get());
  }

  public static Factory<SpringBatchConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {    
    return new SpringBatchConfiguration_Factory(configManagerProvider);
  }
}
