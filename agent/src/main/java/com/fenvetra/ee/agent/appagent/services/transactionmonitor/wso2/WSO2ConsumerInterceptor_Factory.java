/*
 * Dagger factory for WSO2ConsumerInterceptor. It stores a MembersInjector and one Provider for
 * each constructor argument. On each get() call it builds a new interceptor, takes the correlation
 * repository and constructor args from their providers at once, and wraps the
 * TransactionMonitoringService provider in DoubleCheck.lazy. The finished object then goes through
 * the members injector. Instances come from the static create method or the public constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2ConsumerInterceptor_Factory implements Factory<WSO2ConsumerInterceptor> {
  private final MembersInjector<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public WSO2ConsumerInterceptor_Factory(
      MembersInjector<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These are assert statements, so the null checks run only with assertions enabled; otherwise
    // a null provider fails later inside get().
    assert wSO2ConsumerInterceptorMembersInjector != null;
    this.wSO2ConsumerInterceptorMembersInjector = wSO2ConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public WSO2ConsumerInterceptor get() {
    return MembersInjectors.injectMembers(
        wSO2ConsumerInterceptorMembersInjector,
        new WSO2ConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            argsProvider.get()));
  }

  /**
   * Static entry point that returns the same factory the constructor would build, typed as
   * Factory.
   */
  public static Factory<WSO2ConsumerInterceptor> create(
      MembersInjector<WSO2ConsumerInterceptor> wSO2ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new WSO2ConsumerInterceptor_Factory(
        wSO2ConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        argsProvider);
  }
}
