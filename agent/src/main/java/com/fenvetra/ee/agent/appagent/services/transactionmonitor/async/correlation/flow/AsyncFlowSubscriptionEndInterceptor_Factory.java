/*
 * Dagger factory for AsyncFlowSubscriptionEndInterceptor. It holds a members injector and
 * providers for the SegmentManager, the TransactionMonitoringService and the shared
 * AsyncFlowSubscriptionTable. Every get() builds a fresh interceptor from them and then applies
 * the injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncFlowSubscriptionEndInterceptor_Factory
    implements Factory<AsyncFlowSubscriptionEndInterceptor> {
  /**
   * Members injector applied through MembersInjectors.injectMembers to each interceptor after it
   * is constructed.
   */
  private final MembersInjector<AsyncFlowSubscriptionEndInterceptor>
      asyncFlowSubscriptionEndInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  private final Provider<TransactionMonitoringService> serviceProvider;

  private final Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider;

  public AsyncFlowSubscriptionEndInterceptor_Factory(
      MembersInjector<AsyncFlowSubscriptionEndInterceptor>
          asyncFlowSubscriptionEndInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    // Each assert guards one constructor argument against null, but only when assertions are
    // enabled at runtime.
    assert asyncFlowSubscriptionEndInterceptorMembersInjector != null;
    this.asyncFlowSubscriptionEndInterceptorMembersInjector =
        asyncFlowSubscriptionEndInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert subscriptionTableProvider != null;
    this.subscriptionTableProvider = subscriptionTableProvider;
  }

  @Override
  public AsyncFlowSubscriptionEndInterceptor get() {
    // Providers are read in the order of the interceptor's constructor: segment manager, service,
    // then subscription table. The interceptor wraps the service itself, so the raw provider value
    // is passed here.
    return MembersInjectors.injectMembers(
        asyncFlowSubscriptionEndInterceptorMembersInjector,
        new AsyncFlowSubscriptionEndInterceptor(
            segmentManagerProvider.get(), serviceProvider.get(), subscriptionTableProvider.get()));
  }

  /**
   * Static counterpart of the constructor that forwards all four arguments unchanged.
   */
  public static Factory<AsyncFlowSubscriptionEndInterceptor> create(
      MembersInjector<AsyncFlowSubscriptionEndInterceptor>
          asyncFlowSubscriptionEndInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    return new AsyncFlowSubscriptionEndInterceptor_Factory(
        asyncFlowSubscriptionEndInterceptorMembersInjector,
        segmentManagerProvider,
        serviceProvider,
        subscriptionTableProvider);
  }
}
