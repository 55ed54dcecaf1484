/*
 * Dagger factory that builds a ServiceEndpointRegistry from three providers: the ADD registrar,
 * the config manager and the scheduler manager. The factory takes dependencies from the providers
 * only inside get(), not when it is built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceEndpointRegistry_Factory implements Factory<ServiceEndpointRegistry> {
  private final Provider<ServiceEndPointADDRegistrar> addRegistrarProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ServiceEndpointRegistry_Factory(
      Provider<ServiceEndPointADDRegistrar> addRegistrarProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider fails
    // later, in get().
    assert addRegistrarProvider != null;
    this.addRegistrarProvider = addRegistrarProvider;  
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;  
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ServiceEndpointRegistry get() {    
    // Each call builds a new registry, which registers itself with the config manager; the factory
    // keeps no instance.
    return new ServiceEndpointRegistry(
        addRegistrarProvider.get(),
        configManagerProvider.get(),
        schedulerManagerProvider.get());
  }

  public static Factory<ServiceEndpointRegistry> create(
      Provider<ServiceEndPointADDRegistrar> addRegistrarProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {    
    // Static shortcut equal to calling the constructor.
    return new ServiceEndpointRegistry_Factory(addRegistrarProvider, configManagerProvider, schedulerManagerProvider);
  }
}
