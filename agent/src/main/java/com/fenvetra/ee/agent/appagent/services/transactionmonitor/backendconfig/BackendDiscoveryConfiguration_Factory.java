/*
 * Dagger factory that builds a new BackendDiscoveryConfiguration from the exit call registry
 * provider each time get is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackendDiscoveryConfiguration_Factory implements Factory<BackendDiscoveryConfiguration> {
  private final Provider<ExitCallRegistry> exitCallRegistryProvider;

  public BackendDiscoveryConfiguration_Factory(Provider<ExitCallRegistry> exitCallRegistryProvider) {  
    // This check only runs when the JVM has assertions enabled; otherwise a null provider fails
    // later inside get.
    assert exitCallRegistryProvider != null;
    this.exitCallRegistryProvider = exitCallRegistryProvider;
  }

  @Override public BackendDiscoveryConfiguration get() {  
    return new BackendDiscoveryConfiguration(
      exitCallRegistryProvider.get()
    );
  }

  public static Factory<BackendDiscoveryConfiguration> create(Provider<ExitCallRegistry> exitCallRegistryProvider) {  
    return new BackendDiscoveryConfiguration_Factory(exitCallRegistryProvider);
  }
}
