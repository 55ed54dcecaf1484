/*
 * Creates VertxHttpURITrackingProducerInterceptor for the Dagger graph. Each get() builds a new
 * interceptor around DoubleCheck.lazy of the service provider, so the transaction monitoring
 * service is looked up only on first use. The members injector is then applied to the new
 * instance. The static create method is a plain shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpURITrackingProducerInterceptor_Factory implements Factory<VertxHttpURITrackingProducerInterceptor> {
  private final MembersInjector<VertxHttpURITrackingProducerInterceptor> vertxHttpURITrackingProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;

  /**
   * The null checks are asserts, so they take effect only when the JVM enables assertions.
   */
  public VertxHttpURITrackingProducerInterceptor_Factory(MembersInjector<VertxHttpURITrackingProducerInterceptor> vertxHttpURITrackingProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider) {  
    assert vertxHttpURITrackingProducerInterceptorMembersInjector != null;
    this.vertxHttpURITrackingProducerInterceptorMembersInjector = vertxHttpURITrackingProducerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public VertxHttpURITrackingProducerInterceptor get() {    
    // The instance is fully constructed before member injection runs on it, so no injected member
    // is set while the constructor executes.
    return MembersInjectors.injectMembers(vertxHttpURITrackingProducerInterceptorMembersInjector, new VertxHttpURITrackingProducerInterceptor(DoubleCheck.lazy(tmsProvider)));
  }

  public static Factory<VertxHttpURITrackingProducerInterceptor> create(MembersInjector<VertxHttpURITrackingProducerInterceptor> vertxHttpURITrackingProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider) {    
    return new VertxHttpURITrackingProducerInterceptor_Factory(vertxHttpURITrackingProducerInterceptorMembersInjector, tmsProvider);
  }
}
