/*
 * Builds Vertx36PlusInProcessProducerInterceptor objects for Dagger. The constructor wraps the
 * TransactionMonitoringService provider in a lazy handle instead of asking it for a service, so
 * building the interceptor does not create or fetch the service. After construction, the members
 * injector fills any injected fields. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Vertx36PlusInProcessProducerInterceptor_Factory implements Factory<Vertx36PlusInProcessProducerInterceptor> {
  private final MembersInjector<Vertx36PlusInProcessProducerInterceptor> vertx36PlusInProcessProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public Vertx36PlusInProcessProducerInterceptor_Factory(MembersInjector<Vertx36PlusInProcessProducerInterceptor> vertx36PlusInProcessProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    // These asserts check for null only when the JVM runs with assertions enabled. Otherwise a
    // null argument is stored as it is and fails later inside get().
    assert vertx36PlusInProcessProducerInterceptorMembersInjector != null;
    this.vertx36PlusInProcessProducerInterceptorMembersInjector = vertx36PlusInProcessProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public Vertx36PlusInProcessProducerInterceptor get() {
    // DoubleCheck.lazy gives a Lazy that asks the provider only on its first get() and returns
    // that same object afterwards. Each factory get() call builds a new Lazy, so each interceptor
    // built here has its own cached handle.
    return MembersInjectors.injectMembers(vertx36PlusInProcessProducerInterceptorMembersInjector, new Vertx36PlusInProcessProducerInterceptor(/* transactionMonitoringService */ DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<Vertx36PlusInProcessProducerInterceptor> create(MembersInjector<Vertx36PlusInProcessProducerInterceptor> vertx36PlusInProcessProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    return new Vertx36PlusInProcessProducerInterceptor_Factory(vertx36PlusInProcessProducerInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
