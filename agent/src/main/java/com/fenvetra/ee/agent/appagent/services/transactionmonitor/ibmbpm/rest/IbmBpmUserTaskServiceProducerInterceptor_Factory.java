/*
 * Creates IbmBpmUserTaskServiceProducerInterceptor instances for Dagger. Unlike the other
 * arguments, the TransactionMonitoringService provider is not resolved in get(). It is wrapped
 * with DoubleCheck.lazy, so the interceptor receives a Lazy that creates the service on its first
 * get() and returns that same value on later calls. Each get() builds a new interceptor and a new
 * Lazy, then applies member injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskServiceProducerInterceptor_Factory implements Factory<IbmBpmUserTaskServiceProducerInterceptor> {
  private final MembersInjector<IbmBpmUserTaskServiceProducerInterceptor>
      ibmBpmUserTaskServiceProducerInterceptorMembersInjector;
  /**
   * Stored as a plain Provider; the lazy wrapping happens per get(), not here.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;
  private final Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider;

  public IbmBpmUserTaskServiceProducerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskServiceProducerInterceptor>
          ibmBpmUserTaskServiceProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider) {
    assert ibmBpmUserTaskServiceProducerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskServiceProducerInterceptorMembersInjector =
        ibmBpmUserTaskServiceProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public IbmBpmUserTaskServiceProducerInterceptor get() {
    // Order: wrap the service provider, resolve args, utils and correlation configuration,
    // construct the interceptor, then inject members into it.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskServiceProducerInterceptorMembersInjector,
        new IbmBpmUserTaskServiceProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            argsProvider.get(),
            ibmBpmUtilsProvider.get(),
            configurationProvider.get()));
  }

  /**
   * Static entry point mirroring the constructor's five arguments.
   */
  public static Factory<IbmBpmUserTaskServiceProducerInterceptor> create(
      MembersInjector<IbmBpmUserTaskServiceProducerInterceptor>
          ibmBpmUserTaskServiceProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider,
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider) {
    return new IbmBpmUserTaskServiceProducerInterceptor_Factory(
        ibmBpmUserTaskServiceProducerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        argsProvider,
        ibmBpmUtilsProvider,
        configurationProvider);
  }
}
