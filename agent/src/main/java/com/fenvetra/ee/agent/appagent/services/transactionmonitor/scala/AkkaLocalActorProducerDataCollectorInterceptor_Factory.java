/*
 * Builds AkkaLocalActorProducerDataCollectorInterceptor instances for Dagger. Each get() pulls a
 * TransactionMonitoringService and an AkkaConfiguration from their providers and passes them to
 * the constructor. It then runs the members injector on the new object before returning it. The
 * static create method only wraps the three collaborators in a new factory, so nothing is resolved
 * until get() is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaLocalActorProducerDataCollectorInterceptor_Factory implements Factory<AkkaLocalActorProducerDataCollectorInterceptor> {
  private final MembersInjector<AkkaLocalActorProducerDataCollectorInterceptor> akkaLocalActorProducerDataCollectorInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  /**
   * The asserts run only when the JVM has assertions enabled. Otherwise a null collaborator is
   * stored silently and fails later, when get() dereferences it.
   */
  public AkkaLocalActorProducerDataCollectorInterceptor_Factory(MembersInjector<AkkaLocalActorProducerDataCollectorInterceptor> akkaLocalActorProducerDataCollectorInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    assert akkaLocalActorProducerDataCollectorInterceptorMembersInjector != null;
    this.akkaLocalActorProducerDataCollectorInterceptorMembersInjector = akkaLocalActorProducerDataCollectorInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  /**
   * Nothing is cached here: every call asks both providers again and builds a fresh interceptor.
   * The service is fetched before the configuration because Java evaluates arguments left to
   * right.
   */
  @Override public AkkaLocalActorProducerDataCollectorInterceptor get() {  
    return MembersInjectors.injectMembers(akkaLocalActorProducerDataCollectorInterceptorMembersInjector, new AkkaLocalActorProducerDataCollectorInterceptor(tmsProvider.get(), akkaConfigurationProvider.get()));
  }

  /**
   * Holds no state of its own beyond the arguments, which are only stored and not used until
   * get().
   */
  public static Factory<AkkaLocalActorProducerDataCollectorInterceptor> create(MembersInjector<AkkaLocalActorProducerDataCollectorInterceptor> akkaLocalActorProducerDataCollectorInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    return new AkkaLocalActorProducerDataCollectorInterceptor_Factory(akkaLocalActorProducerDataCollectorInterceptorMembersInjector, tmsProvider, akkaConfigurationProvider);
  }
}
