/*
 * Dagger Factory that builds IbmBpmUserTaskStartProducerInterceptor. It keeps a Provider for each
 * constructor dependency and a MembersInjector. On each get() it resolves the args, utilities and
 * correlation configuration immediately. The transaction monitoring service is wrapped in a Lazy
 * instead of being fetched, and member injection runs on the new object before it is returned. No
 * instance is kept between calls, so each get() constructs a new interceptor.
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

public final class IbmBpmUserTaskStartProducerInterceptor_Factory implements Factory<IbmBpmUserTaskStartProducerInterceptor> {
  /**
   * Runs after construction on every instance that get() creates.
   */
  private final MembersInjector<IbmBpmUserTaskStartProducerInterceptor> ibmBpmUserTaskStartProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  private final Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider;

  public IbmBpmUserTaskStartProducerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskStartProducerInterceptor> ibmBpmUserTaskStartProducerInterceptorMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IbmBpmUtils> ibmBpmUtilsProvider, 
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider) {
    // These null checks only run when assertions are enabled. Otherwise a null provider surfaces
    // at the first get().
    assert ibmBpmUserTaskStartProducerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskStartProducerInterceptorMembersInjector = ibmBpmUserTaskStartProducerInterceptorMembersInjector;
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
  public IbmBpmUserTaskStartProducerInterceptor get() {
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskStartProducerInterceptorMembersInjector, 
        new IbmBpmUserTaskStartProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), 
            argsProvider.get(), 
            ibmBpmUtilsProvider.get(), 
            configurationProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor, and each create() call returns
   * a new factory.
   */
  public static Factory<IbmBpmUserTaskStartProducerInterceptor> create(
      MembersInjector<IbmBpmUserTaskStartProducerInterceptor> ibmBpmUserTaskStartProducerInterceptorMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IbmBpmUtils> ibmBpmUtilsProvider, 
      Provider<IbmBpmUserTaskBTInProcessCorrelationConfiguration> configurationProvider) {  
    return new IbmBpmUserTaskStartProducerInterceptor_Factory(
        ibmBpmUserTaskStartProducerInterceptorMembersInjector, 
        transactionMonitoringServiceProvider, 
        argsProvider, 
        ibmBpmUtilsProvider, 
        configurationProvider);
  }
}
