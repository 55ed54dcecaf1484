/*
 * Builds IbmBpmUserTaskCoachConsumerInterceptor for Dagger. get constructs the interceptor from
 * five providers, then runs the members injector on the new object before returning it. The
 * transaction monitoring service is not resolved at once: it is wrapped in DoubleCheck.lazy, so it
 * is obtained only when the interceptor first asks for it, and that wrapper reuses the same
 * instance after that. The other four dependencies are fetched from their providers during each
 * get call.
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

public final class IbmBpmUserTaskCoachConsumerInterceptor_Factory implements Factory<IbmBpmUserTaskCoachConsumerInterceptor> {
  /**
   * Applied after construction to fill any injectable fields or methods of the interceptor, so it
   * works on an object whose constructor-set fields already exist.
   */
  private final MembersInjector<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<IbmBpmUserTaskThreadLocalHolder> ibmBpmUserTaskThreadLocalHolderProvider;

  private final Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskCoachConsumerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> ibmBpmUserTaskThreadLocalHolderProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // These assertions run only with assertions enabled; without them a null argument is stored
    // here and surfaces as a NullPointerException only when get dereferences it.
    assert ibmBpmUserTaskCoachConsumerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskCoachConsumerInterceptorMembersInjector = ibmBpmUserTaskCoachConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert ibmBpmUserTaskThreadLocalHolderProvider != null;
    this.ibmBpmUserTaskThreadLocalHolderProvider = ibmBpmUserTaskThreadLocalHolderProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskCoachConsumerInterceptor get() {
    // Constructor injection comes first and member injection second; injectMembers returns the
    // same instance it was given, so the caller receives the fully injected interceptor.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskCoachConsumerInterceptorMembersInjector,
        new IbmBpmUserTaskCoachConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            ibmBpmUserTaskThreadLocalHolderProvider.get(),
            configurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point that takes the same six arguments as the constructor and passes them
   * through unchanged.
   */
  public static Factory<IbmBpmUserTaskCoachConsumerInterceptor> create(
      MembersInjector<IbmBpmUserTaskCoachConsumerInterceptor> ibmBpmUserTaskCoachConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> ibmBpmUserTaskThreadLocalHolderProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskCoachConsumerInterceptor_Factory(
        ibmBpmUserTaskCoachConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        ibmBpmUserTaskThreadLocalHolderProvider,
        configurationProvider, ibmBpmUtilsProvider);
  }
}
