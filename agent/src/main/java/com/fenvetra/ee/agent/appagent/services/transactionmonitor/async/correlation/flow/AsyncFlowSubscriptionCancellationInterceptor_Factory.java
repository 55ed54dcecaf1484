/*
 * Dagger factory for AsyncFlowSubscriptionCancellationInterceptor, which needs only a
 * SegmentManager and the shared AsyncFlowSubscriptionTable. get() constructs a new interceptor
 * from both providers and passes it through the members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncFlowSubscriptionCancellationInterceptor_Factory
    implements Factory<AsyncFlowSubscriptionCancellationInterceptor> {
  private final MembersInjector<AsyncFlowSubscriptionCancellationInterceptor>
      asyncFlowSubscriptionCancellationInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  private final Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider;

  public AsyncFlowSubscriptionCancellationInterceptor_Factory(
      MembersInjector<AsyncFlowSubscriptionCancellationInterceptor>
          asyncFlowSubscriptionCancellationInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    // The null checks run only with assertions enabled. With assertions off, a null provider fails
    // later, at get().
    assert asyncFlowSubscriptionCancellationInterceptorMembersInjector != null;
    this.asyncFlowSubscriptionCancellationInterceptorMembersInjector =
        asyncFlowSubscriptionCancellationInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert subscriptionTableProvider != null;
    this.subscriptionTableProvider = subscriptionTableProvider;
  }

  @Override
  public AsyncFlowSubscriptionCancellationInterceptor get() {
    // The segment manager provider is asked first and the table provider second, matching the
    // order of the interceptor's constructor parameters. No instance is kept between calls.
    return MembersInjectors.injectMembers(
        asyncFlowSubscriptionCancellationInterceptorMembersInjector,
        new AsyncFlowSubscriptionCancellationInterceptor(
            segmentManagerProvider.get(), subscriptionTableProvider.get()));
  }

  /**
   * Static entry point that forwards its three arguments unchanged to the constructor.
   */
  public static Factory<AsyncFlowSubscriptionCancellationInterceptor> create(
      MembersInjector<AsyncFlowSubscriptionCancellationInterceptor>
          asyncFlowSubscriptionCancellationInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    return new AsyncFlowSubscriptionCancellationInterceptor_Factory(
        asyncFlowSubscriptionCancellationInterceptorMembersInjector,
        segmentManagerProvider,
        subscriptionTableProvider);
  }
}
