/*
 * Builds AsyncExitInProcessConsumer instances from four providers. The constructor stores them,
 * and get() constructs a consumer and then runs the members injector over it. The static create()
 * is a shortcut to the constructor. TransactionMonitoringService is passed wrapped in
 * DoubleCheck.lazy, while the correlation repository and dispatch helper are pulled from their
 * providers each time get() builds a consumer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncExitInProcessConsumer_Factory implements Factory<AsyncExitInProcessConsumer> {
  private final MembersInjector<AsyncExitInProcessConsumer>
      asyncExitInProcessConsumerMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<SDKDispatchUtil> dispatchUtilProvider;

  public AsyncExitInProcessConsumer_Factory(
      MembersInjector<AsyncExitInProcessConsumer> asyncExitInProcessConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<SDKDispatchUtil> dispatchUtilProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored unchecked and only fails once get() uses it.
    assert asyncExitInProcessConsumerMembersInjector != null;
    this.asyncExitInProcessConsumerMembersInjector = asyncExitInProcessConsumerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert dispatchUtilProvider != null;
    this.dispatchUtilProvider = dispatchUtilProvider;
  }

  @Override
  public AsyncExitInProcessConsumer get() {
    // Each call builds a fresh consumer and nothing here caches it, so single-instance use depends
    // on how this factory is held by its caller. DoubleCheck.lazy defers fetching the service
    // until the Lazy is first read, then keeps returning that same instance.
    return MembersInjectors.injectMembers(
        asyncExitInProcessConsumerMembersInjector,
        new AsyncExitInProcessConsumer(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            dispatchUtilProvider.get()));
  }

  /**
   * Static entry point with the same arguments and checks as the constructor.
   */
  public static Factory<AsyncExitInProcessConsumer> create(
      MembersInjector<AsyncExitInProcessConsumer> asyncExitInProcessConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<SDKDispatchUtil> dispatchUtilProvider) {
    return new AsyncExitInProcessConsumer_Factory(
        asyncExitInProcessConsumerMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        dispatchUtilProvider);
  }
}
