/*
 * Builds NewTransactionDelegate instances for Dagger dependency injection. The constructor or the
 * static create method stores one MembersInjector and eleven Providers. Each call to get() asks
 * ten of the providers for a value and passes those values to the NewTransactionDelegate
 * constructor. The TransactionMonitoringService provider is instead wrapped as a Lazy. The members
 * injector then finishes the new object before it is returned. The factory has no state beyond its
 * final fields, so one factory can serve any number of get() calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NewTransactionDelegate_Factory implements Factory<NewTransactionDelegate> {
  /**
   * Runs after construction to fill the delegate's injected fields and methods, so anything those
   * members need is set only once get() has built the object.
   */
  private final MembersInjector<NewTransactionDelegate> newTransactionDelegateMembersInjector;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<NewTransactionIdManager> idManagerProvider;

  private final Provider<CustomExternalCallDelegate> customExternalCallDelegateProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<DisablingHeaderReader> disablingHeaderReaderProvider;

  private final Provider<ServiceEndpointDetector> serviceEndpointDetectorProvider;

  /**
   * This is the only provider whose value is not read in get(); it is wrapped with
   * DoubleCheck.lazy, so the service is not obtained while the delegate is being built.
   */
  private final Provider<TransactionMonitoringService> tmsProvider;

  /**
   * The parameter order must match create and the order get() uses when it reads the providers.
   * Adding a dependency means changing all three places.
   */
  public NewTransactionDelegate_Factory(
      MembersInjector<NewTransactionDelegate> newTransactionDelegateMembersInjector,
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<NewTransactionIdManager> idManagerProvider,
      Provider<CustomExternalCallDelegate> customExternalCallDelegateProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<DisablingHeaderReader> disablingHeaderReaderProvider,
      Provider<ServiceEndpointDetector> serviceEndpointDetectorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {  
    // These asserts run only when the JVM enables assertions. Without them a null provider is
    // accepted here and fails only when get() calls it, as a NullPointerException.
    assert newTransactionDelegateMembersInjector != null;
    this.newTransactionDelegateMembersInjector = newTransactionDelegateMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert idManagerProvider != null;
    this.idManagerProvider = idManagerProvider;
    assert customExternalCallDelegateProvider != null;
    this.customExternalCallDelegateProvider = customExternalCallDelegateProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert disablingHeaderReaderProvider != null;
    this.disablingHeaderReaderProvider = disablingHeaderReaderProvider;
    assert serviceEndpointDetectorProvider != null;
    this.serviceEndpointDetectorProvider = serviceEndpointDetectorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  /**
   * Whether two delegates share the same dependency objects depends on how each Provider is
   * scoped, not on this factory. Each call to get() itself builds a new NewTransactionDelegate.
   */
  @Override
  public NewTransactionDelegate get() {
    // Constructor injection comes first, then member injection, and injectMembers returns the same
    // instance it filled. The tenth constructor argument is a Lazy, not the service itself. The
    // first time the delegate calls its get(), the Lazy asks tmsProvider for the service, and
    // later calls return that cached value. For example, a delegate that never asks for the
    // service never triggers tmsProvider.
    return MembersInjectors.injectMembers(
        newTransactionDelegateMembersInjector,
        new NewTransactionDelegate(
            configManagerProvider.get(),
            schedulerManagerProvider.get(),
            idManagerProvider.get(),
            customExternalCallDelegateProvider.get(),
            asyncCorrelationADDRepositoryProvider.get(),
            asyncPayloadContextMapProvider.get(),
            threadLocalManagerProvider.get(),
            asyncTransactionUtilProvider.get(),
            disablingHeaderReaderProvider.get(),
            serviceEndpointDetectorProvider.get(),
            DoubleCheck.lazy(tmsProvider)));
  }

  /**
   * This is a static wrapper around the constructor. It takes the same arguments in the same order
   * and returns the new factory typed as Factory, so callers do not depend on the concrete class.
   */
  public static Factory<NewTransactionDelegate> create(
      MembersInjector<NewTransactionDelegate> newTransactionDelegateMembersInjector,
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<NewTransactionIdManager> idManagerProvider,
      Provider<CustomExternalCallDelegate> customExternalCallDelegateProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<DisablingHeaderReader> disablingHeaderReaderProvider,
      Provider<ServiceEndpointDetector> serviceEndpointDetectorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {  
    return new NewTransactionDelegate_Factory(
        newTransactionDelegateMembersInjector,
        configManagerProvider,
        schedulerManagerProvider,
        idManagerProvider,
        customExternalCallDelegateProvider,
        asyncCorrelationADDRepositoryProvider,
        asyncPayloadContextMapProvider,
        threadLocalManagerProvider,
        asyncTransactionUtilProvider,
        disablingHeaderReaderProvider,
        serviceEndpointDetectorProvider,
        tmsProvider);
  }
}
