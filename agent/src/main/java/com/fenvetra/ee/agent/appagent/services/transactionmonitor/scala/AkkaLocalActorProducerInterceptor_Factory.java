/*
 * Builds AkkaLocalActorProducerInterceptor instances for Dagger. The constructor gets a Lazy
 * wrapper around the TransactionMonitoringService provider rather than a resolved service. Each
 * get() creates a new interceptor and runs the members injector on it before returning it, and
 * create only wraps the two collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaLocalActorProducerInterceptor_Factory implements Factory<AkkaLocalActorProducerInterceptor> {
  private final MembersInjector<AkkaLocalActorProducerInterceptor> akkaLocalActorProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  /**
   * The asserts are checked only with assertions enabled; otherwise a null argument surfaces
   * later, inside get().
   */
  public AkkaLocalActorProducerInterceptor_Factory(MembersInjector<AkkaLocalActorProducerInterceptor> akkaLocalActorProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    assert akkaLocalActorProducerInterceptorMembersInjector != null;
    this.akkaLocalActorProducerInterceptorMembersInjector = akkaLocalActorProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override public AkkaLocalActorProducerInterceptor get() {  
    // DoubleCheck.lazy defers the provider call until the interceptor first calls get() on the
    // Lazy, then caches that result. Building the interceptor therefore does not need the
    // monitoring service to exist yet.
    return MembersInjectors.injectMembers(akkaLocalActorProducerInterceptorMembersInjector, new AkkaLocalActorProducerInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<AkkaLocalActorProducerInterceptor> create(MembersInjector<AkkaLocalActorProducerInterceptor> akkaLocalActorProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    return new AkkaLocalActorProducerInterceptor_Factory(akkaLocalActorProducerInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
