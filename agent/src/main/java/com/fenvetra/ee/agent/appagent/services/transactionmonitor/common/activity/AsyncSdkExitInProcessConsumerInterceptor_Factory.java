/*
 * Creates AsyncSdkExitInProcessConsumerInterceptor instances for Dagger by calling the constructor
 * with both dependencies and then applying the members injector. The two dependencies are resolved
 * differently. TransactionMonitoringService is wrapped in a lazy, double-checked holder, while
 * AsyncCorrelationADDRepository is fetched from its provider right away in get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncSdkExitInProcessConsumerInterceptor_Factory implements Factory<AsyncSdkExitInProcessConsumerInterceptor> {
  private final MembersInjector<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  /**
   * Unlike the service provider, this one is called eagerly on every get(), so the repository must
   * be obtainable at the moment the interceptor is built.
   */
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public AsyncSdkExitInProcessConsumerInterceptor_Factory(MembersInjector<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // The asserts reject null arguments only when assertions are enabled in the JVM.
    assert asyncSdkExitInProcessConsumerInterceptorMembersInjector != null;
    this.asyncSdkExitInProcessConsumerInterceptorMembersInjector = asyncSdkExitInProcessConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public AsyncSdkExitInProcessConsumerInterceptor get() {
    // Each call creates a new interceptor, and whatever the members injector sets is applied after
    // the constructor has run.
    return MembersInjectors.injectMembers(
        asyncSdkExitInProcessConsumerInterceptorMembersInjector,
        new AsyncSdkExitInProcessConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Static shortcut that simply calls the constructor with the same three arguments.
   */
  public static Factory<AsyncSdkExitInProcessConsumerInterceptor> create(MembersInjector<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new AsyncSdkExitInProcessConsumerInterceptor_Factory(asyncSdkExitInProcessConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider);
  }
}
