/*
 * Builds ActivityConsumerReadInitTransactionInterceptor instances for Dagger. get passes
 * DoubleCheck.lazy over the TransactionMonitoringService provider to the constructor. It then
 * applies the members injector to the new instance and returns it. create is a static shortcut for
 * the constructor. Each get call yields a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityConsumerReadInitTransactionInterceptor_Factory implements Factory<ActivityConsumerReadInitTransactionInterceptor> {
  private final MembersInjector<ActivityConsumerReadInitTransactionInterceptor>
      activityConsumerReadInitTransactionInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityConsumerReadInitTransactionInterceptor_Factory(
      MembersInjector<ActivityConsumerReadInitTransactionInterceptor>
          activityConsumerReadInitTransactionInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // Assertion checks only take effect with assertions enabled; without them a null injector or
    // provider is kept as given.
    assert activityConsumerReadInitTransactionInterceptorMembersInjector != null;
    this.activityConsumerReadInitTransactionInterceptorMembersInjector =
        activityConsumerReadInitTransactionInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityConsumerReadInitTransactionInterceptor get() {
    // The Lazy built by DoubleCheck.lazy calls the provider at most once and then returns the same
    // service, so the interceptor sees one service instance.
    return MembersInjectors.injectMembers(
        activityConsumerReadInitTransactionInterceptorMembersInjector,
        new ActivityConsumerReadInitTransactionInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * Same as calling the constructor, exposed through the Factory interface type.
   */
  public static Factory<ActivityConsumerReadInitTransactionInterceptor> create(
      MembersInjector<ActivityConsumerReadInitTransactionInterceptor>
          activityConsumerReadInitTransactionInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ActivityConsumerReadInitTransactionInterceptor_Factory(
        activityConsumerReadInitTransactionInterceptorMembersInjector,
        transactionMonitoringServiceProvider);
  }
}
