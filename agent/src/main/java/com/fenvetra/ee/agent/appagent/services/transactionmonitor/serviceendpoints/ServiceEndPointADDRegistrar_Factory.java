/*
 * Factory that assembles a ServiceEndPointADDRegistrar for dependency injection. Each get() pulls
 * the registration channel, the event-generation factory and the scheduler manager from their
 * providers and passes them to the constructor. It then runs the members injector on the new
 * object before returning it. The static create method wires in the four collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ServiceEndPointADDRegistrar_Factory implements Factory<ServiceEndPointADDRegistrar> {
  private final MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector;
  private final Provider<ADDRegistrationChannel> registrationChannelProvider;
  private final Provider<EventGenerationServiceFactory> egsProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ServiceEndPointADDRegistrar_Factory(
      MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector, 
      Provider<ADDRegistrationChannel> registrationChannelProvider, 
      Provider<EventGenerationServiceFactory> egsProvider, 
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {    
    // These null checks run only when Java assertions are enabled; otherwise a null provider is
    // noticed only when get() calls it.
    assert serviceEndPointADDRegistrarMembersInjector != null;
    this.serviceEndPointADDRegistrarMembersInjector = serviceEndPointADDRegistrarMembersInjector;
    assert registrationChannelProvider != null;
    this.registrationChannelProvider = registrationChannelProvider;
    assert egsProvider != null;
    this.egsProvider = egsProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public ServiceEndPointADDRegistrar get() {    
    // Builds a new registrar and fetches fresh values from every provider on each call, so any
    // single-instance behaviour has to come from the caller's scoping, not from this method.
    return MembersInjectors.injectMembers(
        serviceEndPointADDRegistrarMembersInjector, new ServiceEndPointADDRegistrar(
        registrationChannelProvider.get(), 
        egsProvider.get(), 
        schedulerManagerProvider.get()));
  }

  /**
   * Same as calling the constructor directly; nothing is cached here.
   */
  public static Factory<ServiceEndPointADDRegistrar> create(
      MembersInjector<ServiceEndPointADDRegistrar> serviceEndPointADDRegistrarMembersInjector, 
      Provider<ADDRegistrationChannel> registrationChannelProvider, 
      Provider<EventGenerationServiceFactory> egsProvider, 
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new ServiceEndPointADDRegistrar_Factory(
        serviceEndPointADDRegistrarMembersInjector, registrationChannelProvider, egsProvider, schedulerManagerProvider);
  }
}
