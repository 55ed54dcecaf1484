/*
 * Supplies TransientBtNodeProperty for dependency injection. Each get() builds a new instance with
 * the config manager that the provider returns at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransientBtNodeProperty_Factory implements Factory<TransientBtNodeProperty> {
  private final Provider<IConfigManager> configManagerProvider;

  public TransientBtNodeProperty_Factory(Provider<IConfigManager> configManagerProvider) {  
    // The null check runs only when Java assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public TransientBtNodeProperty get() {  
    return new TransientBtNodeProperty(configManagerProvider.get());
  }

  public static Factory<TransientBtNodeProperty> create(Provider<IConfigManager> configManagerProvider) {  
    return new TransientBtNodeProperty_Factory(configManagerProvider);
  }
}
