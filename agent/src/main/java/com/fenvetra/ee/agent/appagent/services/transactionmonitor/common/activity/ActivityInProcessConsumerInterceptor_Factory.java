/*
 * Builds the interceptor for Dagger. get() creates it with a lazy wrapper around the
 * TransactionMonitoringService provider and an eagerly fetched correlation repository, then runs
 * the members injector on the new instance. create is the static entry point that wraps the three
 * providers in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityInProcessConsumerInterceptor_Factory implements Factory<ActivityInProcessConsumerInterceptor> {
  private final MembersInjector<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public ActivityInProcessConsumerInterceptor_Factory(
      MembersInjector<ActivityInProcessConsumerInterceptor>
          activityInProcessConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider is
    // stored and fails later in get().
    assert activityInProcessConsumerInterceptorMembersInjector != null;
    this.activityInProcessConsumerInterceptorMembersInjector =
        activityInProcessConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public ActivityInProcessConsumerInterceptor get() {
    // Each call builds a new instance, and member injection runs on it before it is returned.
    return MembersInjectors.injectMembers(
        activityInProcessConsumerInterceptorMembersInjector,
        new ActivityInProcessConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  public static Factory<ActivityInProcessConsumerInterceptor> create(
      MembersInjector<ActivityInProcessConsumerInterceptor>
          activityInProcessConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new ActivityInProcessConsumerInterceptor_Factory(
        activityInProcessConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}
