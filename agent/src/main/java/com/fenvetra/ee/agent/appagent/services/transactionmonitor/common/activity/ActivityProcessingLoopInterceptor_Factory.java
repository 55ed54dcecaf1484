/*
 * Builds ActivityProcessingLoopInterceptor instances for the Dagger graph from providers of its
 * two dependencies. Each get() call constructs a new interceptor, wrapping the monitoring service
 * provider in a lazy handle and fetching the correlation repository right away. It then applies
 * member injection to the new instance and returns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityProcessingLoopInterceptor_Factory implements Factory<ActivityProcessingLoopInterceptor> {
  private final MembersInjector<ActivityProcessingLoopInterceptor>
      activityProcessingLoopInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public ActivityProcessingLoopInterceptor_Factory(
      MembersInjector<ActivityProcessingLoopInterceptor>
          activityProcessingLoopInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later, inside get().
    assert activityProcessingLoopInterceptorMembersInjector != null;
    this.activityProcessingLoopInterceptorMembersInjector =
        activityProcessingLoopInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public ActivityProcessingLoopInterceptor get() {
    // DoubleCheck.lazy defers resolving TransactionMonitoringService until the interceptor first
    // calls get() on it, then caches that instance; the repository provider, by contrast, is
    // resolved here at construction time.
    return MembersInjectors.injectMembers(
        activityProcessingLoopInterceptorMembersInjector,
        new ActivityProcessingLoopInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, taking the same three arguments in the same
   * order.
   */
  public static Factory<ActivityProcessingLoopInterceptor> create(
      MembersInjector<ActivityProcessingLoopInterceptor>
          activityProcessingLoopInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new ActivityProcessingLoopInterceptor_Factory(
        activityProcessingLoopInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}
