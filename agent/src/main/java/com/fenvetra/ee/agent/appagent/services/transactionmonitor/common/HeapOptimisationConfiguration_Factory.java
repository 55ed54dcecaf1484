/*
 * Dagger factory for HeapOptimisationConfiguration. get constructs a new instance with the
 * IConfigManager from its provider, which registers that instance as a property listener, then
 * runs the members injector on it. create builds the factory from the same two dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class HeapOptimisationConfiguration_Factory implements Factory<HeapOptimisationConfiguration> {
  private final MembersInjector<HeapOptimisationConfiguration> heapOptimisationConfigurationMembersInjector;
  private final Provider<IConfigManager> configManagerProvider;

  public HeapOptimisationConfiguration_Factory(MembersInjector<HeapOptimisationConfiguration> heapOptimisationConfigurationMembersInjector, Provider<IConfigManager> configManagerProvider) {  
    // These null checks run only when Java assertions are enabled.
    assert heapOptimisationConfigurationMembersInjector != null;
    this.heapOptimisationConfigurationMembersInjector = heapOptimisationConfigurationMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public HeapOptimisationConfiguration get() {  
    // Construction happens before member injection, so the constructor cannot rely on injected
    // fields.
    return MembersInjectors.injectMembers(
        heapOptimisationConfigurationMembersInjector, new HeapOptimisationConfiguration(configManagerProvider.get()));
  }

  public static Factory<HeapOptimisationConfiguration> create(MembersInjector<HeapOptimisationConfiguration> heapOptimisationConfigurationMembersInjector, Provider<IConfigManager> configManagerProvider) {  
    return new HeapOptimisationConfiguration_Factory(heapOptimisationConfigurationMembersInjector, configManagerProvider);
  }
}
