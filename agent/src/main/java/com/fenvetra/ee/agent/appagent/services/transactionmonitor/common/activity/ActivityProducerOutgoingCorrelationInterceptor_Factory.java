/*
 * Builds ActivityProducerOutgoingCorrelationInterceptor instances for Dagger. get() constructs a
 * new interceptor with a lazy, double-checked wrapper around the TransactionMonitoringService
 * provider, then runs the members injector on it. The constructor stores both collaborators, and
 * create is a static shortcut to the same constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityProducerOutgoingCorrelationInterceptor_Factory implements Factory<ActivityProducerOutgoingCorrelationInterceptor> {
  private final MembersInjector<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityProducerOutgoingCorrelationInterceptor_Factory(MembersInjector<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
    // null argument is stored silently.
    assert activityProducerOutgoingCorrelationInterceptorMembersInjector != null;
    this.activityProducerOutgoingCorrelationInterceptorMembersInjector = activityProducerOutgoingCorrelationInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityProducerOutgoingCorrelationInterceptor get() {
    // Each call builds a fresh instance. DoubleCheck.lazy means the provider is invoked at most
    // once per instance, on the first Lazy.get().
    return MembersInjectors.injectMembers(
        activityProducerOutgoingCorrelationInterceptorMembersInjector,
        new ActivityProducerOutgoingCorrelationInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<ActivityProducerOutgoingCorrelationInterceptor> create(MembersInjector<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ActivityProducerOutgoingCorrelationInterceptor_Factory(activityProducerOutgoingCorrelationInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
