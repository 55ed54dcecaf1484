/*
 * Builds ActivityProducerMultiExitInterceptor instances for the Dagger graph from a provider of
 * the monitoring service. Each get() call constructs a new interceptor around a lazy handle to
 * that provider, then applies member injection to it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityProducerMultiExitInterceptor_Factory
    implements Factory<ActivityProducerMultiExitInterceptor> {
  private final MembersInjector<ActivityProducerMultiExitInterceptor>
      activityProducerMultiExitInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityProducerMultiExitInterceptor_Factory(
      MembersInjector<ActivityProducerMultiExitInterceptor>
          activityProducerMultiExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, inside get().
    assert activityProducerMultiExitInterceptorMembersInjector != null;
    this.activityProducerMultiExitInterceptorMembersInjector =
        activityProducerMultiExitInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityProducerMultiExitInterceptor get() {
    // DoubleCheck.lazy means TransactionMonitoringService is not resolved while the interceptor is
    // built, only on the first get() inside a callback, and that same instance is reused
    // afterwards.
    return MembersInjectors.injectMembers(
        activityProducerMultiExitInterceptorMembersInjector,
        new ActivityProducerMultiExitInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<ActivityProducerMultiExitInterceptor> create(
      MembersInjector<ActivityProducerMultiExitInterceptor>
          activityProducerMultiExitInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ActivityProducerMultiExitInterceptor_Factory(
        activityProducerMultiExitInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
