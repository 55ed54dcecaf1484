/*
 * Creates RibbonConsumerInterceptor instances for Dagger. Each get() wraps the monitoring-service
 * provider in a Lazy, takes the repository from its provider, constructs the interceptor and runs
 * the members injector on it. get() itself builds a new instance on each call. create is a static
 * way to build the same factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RibbonConsumerInterceptor_Factory implements Factory<RibbonConsumerInterceptor> {
  private final MembersInjector<RibbonConsumerInterceptor> ribbonConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public RibbonConsumerInterceptor_Factory(
      MembersInjector<RibbonConsumerInterceptor> ribbonConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These null checks run only when JVM assertions are enabled; otherwise a null provider fails
    // later, inside get().
    assert ribbonConsumerInterceptorMembersInjector != null;
    this.ribbonConsumerInterceptorMembersInjector = ribbonConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public RibbonConsumerInterceptor get() {
    // The members injector runs after construction, and injectMembers returns the same instance it
    // was given.
    return MembersInjectors.injectMembers(
        ribbonConsumerInterceptorMembersInjector,
        new RibbonConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Equivalent to calling the constructor directly.
   */
  public static Factory<RibbonConsumerInterceptor> create(
      MembersInjector<RibbonConsumerInterceptor> ribbonConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new RibbonConsumerInterceptor_Factory(
        ribbonConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}
