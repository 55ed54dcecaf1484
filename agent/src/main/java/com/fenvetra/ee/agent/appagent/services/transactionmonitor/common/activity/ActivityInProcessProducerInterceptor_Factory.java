/*
 * Builds ActivityInProcessProducerInterceptor for dependency injection. get() wraps the service
 * provider in DoubleCheck.lazy, constructs the interceptor with it, and then runs the members
 * injector on the new instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Holds only the two inputs; it does no scoping itself, so each get() creates a new instance.
 */
public final class ActivityInProcessProducerInterceptor_Factory implements Factory<ActivityInProcessProducerInterceptor> {
  private final MembersInjector<ActivityInProcessProducerInterceptor>
      activityInProcessProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityInProcessProducerInterceptor_Factory(
      MembersInjector<ActivityInProcessProducerInterceptor>
          activityInProcessProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // The null checks run only when JVM assertions are enabled; otherwise null values are stored
    // silently.
    assert activityInProcessProducerInterceptorMembersInjector != null;
    this.activityInProcessProducerInterceptorMembersInjector =
        activityInProcessProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityInProcessProducerInterceptor get() {
    // The Lazy handed to the constructor is what lets the interceptor defer resolving the
    // monitoring service until its first get().
    return MembersInjectors.injectMembers(
        activityInProcessProducerInterceptorMembersInjector,
        new ActivityInProcessProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * A static factory method with the same arguments as the constructor.
   */
  public static Factory<ActivityInProcessProducerInterceptor> create(
      MembersInjector<ActivityInProcessProducerInterceptor>
          activityInProcessProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ActivityInProcessProducerInterceptor_Factory(
        activityInProcessProducerInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
