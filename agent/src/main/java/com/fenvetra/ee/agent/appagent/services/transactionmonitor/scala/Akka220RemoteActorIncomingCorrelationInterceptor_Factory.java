/*
 * Supplies Akka220RemoteActorIncomingCorrelationInterceptor instances to a Dagger graph. Each
 * get() asks both providers for a fresh TransactionMonitoringService and AkkaConfiguration and
 * passes them to the constructor. It then runs the members injector on the new object before
 * returning it. Nothing is cached here, so every call builds a new interceptor and queries the
 * providers again. The static create method is a plain alternative to calling the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Akka220RemoteActorIncomingCorrelationInterceptor_Factory implements Factory<Akka220RemoteActorIncomingCorrelationInterceptor> {
  private final MembersInjector<Akka220RemoteActorIncomingCorrelationInterceptor> akka220RemoteActorIncomingCorrelationInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  /**
   * The null checks are Java asserts, so they only run when assertions are enabled; otherwise a
   * null argument is stored and fails later, inside get().
   */
  public Akka220RemoteActorIncomingCorrelationInterceptor_Factory(MembersInjector<Akka220RemoteActorIncomingCorrelationInterceptor> akka220RemoteActorIncomingCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    assert akka220RemoteActorIncomingCorrelationInterceptorMembersInjector != null;
    this.akka220RemoteActorIncomingCorrelationInterceptorMembersInjector = akka220RemoteActorIncomingCorrelationInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  @Override public Akka220RemoteActorIncomingCorrelationInterceptor get() {  
    // Constructor injection happens first and member injection second; injectMembers hands back
    // the same instance it was given, which is what gets returned.
    return MembersInjectors.injectMembers(akka220RemoteActorIncomingCorrelationInterceptorMembersInjector, new Akka220RemoteActorIncomingCorrelationInterceptor(tmsProvider.get(), akkaConfigurationProvider.get()));
  }

  public static Factory<Akka220RemoteActorIncomingCorrelationInterceptor> create(MembersInjector<Akka220RemoteActorIncomingCorrelationInterceptor> akka220RemoteActorIncomingCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    return new Akka220RemoteActorIncomingCorrelationInterceptor_Factory(akka220RemoteActorIncomingCorrelationInterceptorMembersInjector, tmsProvider, akkaConfigurationProvider);
  }
}
