/*
 * Creates ActivityMarkerInterceptor instances for Dagger. get() wraps the stored
 * TransactionMonitoringService provider in a DoubleCheck lazy and passes it to a new interceptor's
 * constructor. It then runs the members injector on that instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityMarkerInterceptor_Factory implements Factory<ActivityMarkerInterceptor> {
  private final MembersInjector<ActivityMarkerInterceptor> activityMarkerInterceptorMembersInjector;

  /**
   * The field holds a provider rather than the service, so nothing is resolved when the factory is
   * built.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityMarkerInterceptor_Factory(
      MembersInjector<ActivityMarkerInterceptor> activityMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    assert activityMarkerInterceptorMembersInjector != null;
    this.activityMarkerInterceptorMembersInjector = activityMarkerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ActivityMarkerInterceptor get() {
    // Each get() call makes a new DoubleCheck wrapper. The wrapper calls the provider at most
    // once, on its first Lazy.get(), and caches the result for that interceptor.
    return MembersInjectors.injectMembers(
        activityMarkerInterceptorMembersInjector, 
        new ActivityMarkerInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<ActivityMarkerInterceptor> create(
      MembersInjector<ActivityMarkerInterceptor> activityMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    return new ActivityMarkerInterceptor_Factory(
        activityMarkerInterceptorMembersInjector, 
        transactionMonitoringServiceProvider);
  }
}
