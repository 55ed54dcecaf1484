/*
 * Dagger factory that builds AsyncFlowSubscriptionBeginInterceptor from four providers and then
 * runs its members injector on the new object. The constructor only stores the injector and the
 * providers. Each call to get() asks every provider for a value in constructor-argument order,
 * constructs the interceptor and returns the result of MembersInjectors.injectMembers. create is a
 * static shortcut to the constructor with the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncFlowSubscriptionBeginInterceptor_Factory
    implements Factory<AsyncFlowSubscriptionBeginInterceptor> {
  private final MembersInjector<AsyncFlowSubscriptionBeginInterceptor>
      asyncFlowSubscriptionBeginInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  private final Provider<TransactionMonitoringService> serviceProvider;

  private final Provider<AsyncTaskAnnouncementAssistant> assistantProvider;

  private final Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider;

  public AsyncFlowSubscriptionBeginInterceptor_Factory(
      MembersInjector<AsyncFlowSubscriptionBeginInterceptor>
          asyncFlowSubscriptionBeginInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    // These asserts reject null arguments only when the JVM runs with assertions enabled.
    // Otherwise a null is stored and shows up as a NullPointerException on the first get().
    assert asyncFlowSubscriptionBeginInterceptorMembersInjector != null;
    this.asyncFlowSubscriptionBeginInterceptorMembersInjector =
        asyncFlowSubscriptionBeginInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert assistantProvider != null;
    this.assistantProvider = assistantProvider;
    assert subscriptionTableProvider != null;
    this.subscriptionTableProvider = subscriptionTableProvider;
  }

  @Override
  public AsyncFlowSubscriptionBeginInterceptor get() {
    // This class keeps no instance of its own. Every get() constructs a new interceptor and pulls
    // fresh values from the providers.
    return MembersInjectors.injectMembers(
        asyncFlowSubscriptionBeginInterceptorMembersInjector,
        new AsyncFlowSubscriptionBeginInterceptor(
            segmentManagerProvider.get(),
            serviceProvider.get(),
            assistantProvider.get(),
            subscriptionTableProvider.get()));
  }

  /**
   * Forwards its arguments unchanged, in the same order, to the constructor and adds no checks
   * beyond its asserts.
   */
  public static Factory<AsyncFlowSubscriptionBeginInterceptor> create(
      MembersInjector<AsyncFlowSubscriptionBeginInterceptor>
          asyncFlowSubscriptionBeginInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider,
      Provider<TransactionMonitoringService> serviceProvider,
      Provider<AsyncTaskAnnouncementAssistant> assistantProvider,
      Provider<AsyncFlowSubscriptionTable> subscriptionTableProvider) {
    return new AsyncFlowSubscriptionBeginInterceptor_Factory(
        asyncFlowSubscriptionBeginInterceptorMembersInjector,
        segmentManagerProvider,
        serviceProvider,
        assistantProvider,
        subscriptionTableProvider);
  }
}
