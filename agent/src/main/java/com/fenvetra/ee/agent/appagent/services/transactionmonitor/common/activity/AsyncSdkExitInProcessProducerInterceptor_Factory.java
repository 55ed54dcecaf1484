/*
 * Builds AsyncSdkExitInProcessProducerInterceptor instances for Dagger. get() creates a new
 * interceptor around a lazy, double-checked wrapper of the TransactionMonitoringService provider,
 * then applies the members injector to it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncSdkExitInProcessProducerInterceptor_Factory implements Factory<AsyncSdkExitInProcessProducerInterceptor> {
  private final MembersInjector<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public AsyncSdkExitInProcessProducerInterceptor_Factory(MembersInjector<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // Null checks through assert take effect only when the JVM runs with assertions enabled.
    assert asyncSdkExitInProcessProducerInterceptorMembersInjector != null;
    this.asyncSdkExitInProcessProducerInterceptorMembersInjector = asyncSdkExitInProcessProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public AsyncSdkExitInProcessProducerInterceptor get() {
    // DoubleCheck.lazy makes the provider run at most once per interceptor, on the first
    // Lazy.get(), not during construction.
    return MembersInjectors.injectMembers(
        asyncSdkExitInProcessProducerInterceptorMembersInjector,
        new AsyncSdkExitInProcessProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<AsyncSdkExitInProcessProducerInterceptor> create(MembersInjector<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // Returns a new factory on every call; nothing is cached here.
    return new AsyncSdkExitInProcessProducerInterceptor_Factory(asyncSdkExitInProcessProducerInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
