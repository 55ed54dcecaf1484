/*
 * Builds ActivityConsumerPOJOEntryPointInterceptor instances for Dagger. get wraps the
 * TransactionMonitoringService provider in DoubleCheck.lazy and passes that Lazy to the
 * constructor. It then runs the members injector over the new object and returns it. create is a
 * static shortcut for the constructor. Each get call builds a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityConsumerPOJOEntryPointInterceptor_Factory implements Factory<ActivityConsumerPOJOEntryPointInterceptor> {
  private final MembersInjector<ActivityConsumerPOJOEntryPointInterceptor>
      activityConsumerPOJOEntryPointInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityConsumerPOJOEntryPointInterceptor_Factory(
      MembersInjector<ActivityConsumerPOJOEntryPointInterceptor>
          activityConsumerPOJOEntryPointInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These null checks are Java assertions, so they run only when assertions are enabled;
    // otherwise a null argument is stored as given.
    assert activityConsumerPOJOEntryPointInterceptorMembersInjector != null;
    this.activityConsumerPOJOEntryPointInterceptorMembersInjector =
        activityConsumerPOJOEntryPointInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityConsumerPOJOEntryPointInterceptor get() {
    // DoubleCheck.lazy resolves the provider once and returns that same service on every later
    // get, which matches the Lazy the interceptor's constructor expects.
    return MembersInjectors.injectMembers(
        activityConsumerPOJOEntryPointInterceptorMembersInjector,
        new ActivityConsumerPOJOEntryPointInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * Equivalent to calling the constructor, returned as the Factory interface type.
   */
  public static Factory<ActivityConsumerPOJOEntryPointInterceptor> create(
      MembersInjector<ActivityConsumerPOJOEntryPointInterceptor>
          activityConsumerPOJOEntryPointInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ActivityConsumerPOJOEntryPointInterceptor_Factory(
        activityConsumerPOJOEntryPointInterceptorMembersInjector,
        transactionMonitoringServiceProvider);
  }
}
