/*
 * Dagger factory for MuleV41ConsumerInterceptor that holds one members injector and three
 * providers. Each get() call builds a fresh interceptor. The TransactionMonitoringService provider
 * is wrapped in a Lazy, so the service is fetched only when the interceptor first asks for it,
 * while the correlation repository and ATEPConstructorArgs are fetched at once. The result then
 * passes through the members injector. The static create method just forwards its four arguments
 * to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleV41ConsumerInterceptor_Factory implements
    Factory<MuleV41ConsumerInterceptor> {
  private final MembersInjector<MuleV41ConsumerInterceptor>
      muleV41ConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public MuleV41ConsumerInterceptor_Factory(
      MembersInjector<MuleV41ConsumerInterceptor>
          muleV41ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    // The null checks are asserts, active only with assertions enabled in the JVM; without them a
    // missing dependency is stored and only fails later in get().
    assert muleV41ConsumerInterceptorMembersInjector != null;
    this.muleV41ConsumerInterceptorMembersInjector =
        muleV41ConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MuleV41ConsumerInterceptor get() {
    return MembersInjectors.injectMembers(
        muleV41ConsumerInterceptorMembersInjector,
        new MuleV41ConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            argsProvider.get()));
  }

  public static Factory<MuleV41ConsumerInterceptor> create(
      MembersInjector<MuleV41ConsumerInterceptor>
          muleV41ConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MuleV41ConsumerInterceptor_Factory(
        muleV41ConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        argsProvider);
  }
}
