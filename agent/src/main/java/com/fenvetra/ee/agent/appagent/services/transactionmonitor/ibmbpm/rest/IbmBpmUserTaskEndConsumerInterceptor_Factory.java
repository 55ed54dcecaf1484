/*
 * Dagger factory for the end-of-task consumer interceptor. It holds one provider per constructor
 * argument plus a members injector. get() resolves the correlation repository, configuration and
 * utilities immediately and wraps the monitoring service provider in a lazy holder. It then
 * constructs the interceptor and applies member injection. create() builds the factory from the
 * same five collaborators.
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

public final class IbmBpmUserTaskEndConsumerInterceptor_Factory
    implements Factory<IbmBpmUserTaskEndConsumerInterceptor> {
  /**
   * Applied after construction to inject any fields or methods on the new instance.
   */
  private final MembersInjector<IbmBpmUserTaskEndConsumerInterceptor>
      ibmBpmUserTaskEndConsumerInterceptorMembersInjector;
  /**
   * Kept as a provider because the constructor takes a Lazy, not the service itself.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider;
  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskEndConsumerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskEndConsumerInterceptor>
          ibmBpmUserTaskEndConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // Checked only when Java assertions are enabled; without them a null is stored as is.
    assert ibmBpmUserTaskEndConsumerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskEndConsumerInterceptorMembersInjector =
        ibmBpmUserTaskEndConsumerInterceptorMembersInjector;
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
  public IbmBpmUserTaskEndConsumerInterceptor get() {
    // DoubleCheck.lazy defers obtaining the monitoring service until the interceptor first asks
    // for it, then returns that same instance on later calls. The other three arguments are
    // fetched now.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskEndConsumerInterceptorMembersInjector,
        new IbmBpmUserTaskEndConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            configurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point; it only forwards the five collaborators to the constructor.
   */
  public static Factory<IbmBpmUserTaskEndConsumerInterceptor> create(
      MembersInjector<IbmBpmUserTaskEndConsumerInterceptor>
          ibmBpmUserTaskEndConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskEndConsumerInterceptor_Factory(
        ibmBpmUserTaskEndConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        configurationProvider,
        ibmBpmUtilsProvider);
  }
}
