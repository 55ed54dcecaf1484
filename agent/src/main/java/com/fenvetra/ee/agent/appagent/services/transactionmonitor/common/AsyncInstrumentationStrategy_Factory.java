/*
 * Dagger factory that builds an AsyncInstrumentationStrategy from the config manager supplied by
 * the provider. Each get call asks the provider again and returns a new strategy object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncInstrumentationStrategy_Factory implements Factory<AsyncInstrumentationStrategy> {
  private final Provider<IConfigManager> configManagerProvider;
  
  public AsyncInstrumentationStrategy_Factory(Provider<IConfigManager> configManagerProvider) {
    // The null check runs only with assertions enabled; otherwise a null provider fails later,
    // when get is called.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }
  
  @Override
  public AsyncInstrumentationStrategy get() {
    return new AsyncInstrumentationStrategy(configManagerProvider.get());
  }
  
  public static Factory<AsyncInstrumentationStrategy> create(Provider<IConfigManager> configManagerProvider) {
    return new AsyncInstrumentationStrategy_Factory(configManagerProvider);
  }
}
