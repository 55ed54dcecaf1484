/*
 * Creates a ThreadCorrelationControl for dependency injection, passing it the IConfigManager from
 * the provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThreadCorrelationControl_Factory implements Factory<ThreadCorrelationControl> {
  private final Provider<IConfigManager> configManagerProvider;

  public ThreadCorrelationControl_Factory(Provider<IConfigManager> configManagerProvider) {  
    // Runs only with assertions enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ThreadCorrelationControl get() {  
    // Each call builds a new control, which reads the system property again and registers itself
    // as a listener again.
    return new ThreadCorrelationControl(configManagerProvider.get());
  }

  public static Factory<ThreadCorrelationControl> create(Provider<IConfigManager> configManagerProvider) {    
    return new ThreadCorrelationControl_Factory(configManagerProvider);
  }
}
