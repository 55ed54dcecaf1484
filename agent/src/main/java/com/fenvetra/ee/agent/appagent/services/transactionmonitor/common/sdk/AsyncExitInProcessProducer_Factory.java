/*
 * Builds AsyncExitInProcessProducer instances from a members injector and two providers. get()
 * constructs a producer with the transaction service wrapped in DoubleCheck.lazy and the dispatch
 * helper fetched immediately, then applies the members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncExitInProcessProducer_Factory implements Factory<AsyncExitInProcessProducer> {
  private final MembersInjector<AsyncExitInProcessProducer> asyncExitInProcessProducerMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<SDKDispatchUtil> dispatchUtilProvider;

  public AsyncExitInProcessProducer_Factory(
      MembersInjector<AsyncExitInProcessProducer> asyncExitInProcessProducerMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<SDKDispatchUtil> dispatchUtilProvider) {
    // These checks guard against null only when assertions are enabled; otherwise nulls are stored
    // as given.
    assert asyncExitInProcessProducerMembersInjector != null;
    this.asyncExitInProcessProducerMembersInjector = asyncExitInProcessProducerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert dispatchUtilProvider != null;
    this.dispatchUtilProvider = dispatchUtilProvider;
  }

  @Override
  public AsyncExitInProcessProducer get() {
    // A new producer is created on every call; the Lazy wrapper fetches the service on its first
    // get() and then keeps returning that instance.
    return MembersInjectors.injectMembers(asyncExitInProcessProducerMembersInjector, new AsyncExitInProcessProducer(DoubleCheck.lazy(transactionMonitoringServiceProvider), dispatchUtilProvider.get()));
  }

  public static Factory<AsyncExitInProcessProducer> create(
      MembersInjector<AsyncExitInProcessProducer> asyncExitInProcessProducerMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<SDKDispatchUtil> dispatchUtilProvider) {
    return new AsyncExitInProcessProducer_Factory(asyncExitInProcessProducerMembersInjector, transactionMonitoringServiceProvider, dispatchUtilProvider);
  }
}
