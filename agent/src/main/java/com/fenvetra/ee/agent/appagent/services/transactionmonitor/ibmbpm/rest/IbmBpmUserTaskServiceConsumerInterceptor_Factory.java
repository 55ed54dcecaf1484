/*
 * Dagger factory for IbmBpmUserTaskServiceConsumerInterceptor. It stores one provider per
 * dependency plus a members injector. In get(), the TransactionMonitoringService provider is
 * wrapped in DoubleCheck.lazy rather than called, and the other three providers are resolved at
 * once. The interceptor is then constructed and member injection runs on it before it is returned.
 * Every get() call builds a new interceptor with a new Lazy wrapper around the same provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskServiceConsumerInterceptor_Factory
    implements Factory<IbmBpmUserTaskServiceConsumerInterceptor> {
  private final MembersInjector<IbmBpmUserTaskServiceConsumerInterceptor>
      ibmBpmUserTaskServiceConsumerInterceptorMembersInjector;

  /**
   * This factory never calls get() on this provider directly; it only wraps it, so the service is
   * first requested when the interceptor's Lazy is first used.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskServiceConsumerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskServiceConsumerInterceptor>
          ibmBpmUserTaskServiceConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // The null checks hold only when JVM assertions are enabled; without them, null providers are
    // stored unchanged.
    assert ibmBpmUserTaskServiceConsumerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskServiceConsumerInterceptorMembersInjector =
        ibmBpmUserTaskServiceConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskServiceConsumerInterceptor get() {
    // DoubleCheck.lazy memoizes: the first get() on the Lazy calls the provider once, and later
    // calls return that same value even if the provider would hand out new instances.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskServiceConsumerInterceptorMembersInjector,
        new IbmBpmUserTaskServiceConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            configurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, returned as a Factory.
   */
  public static Factory<IbmBpmUserTaskServiceConsumerInterceptor> create(
      MembersInjector<IbmBpmUserTaskServiceConsumerInterceptor>
          ibmBpmUserTaskServiceConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskServiceConsumerInterceptor_Factory(
        ibmBpmUserTaskServiceConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        configurationProvider,
        ibmBpmUtilsProvider);
  }
}
