/*
 * Builds the interceptor by wrapping the service provider in DoubleCheck.lazy, calling the
 * constructor, and then running the members injector on the new instance. The lazy wrapper asks
 * the provider for the service at most once per interceptor, on the interceptor's first get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ActivityConsumerReadStartTransactionInterceptor_Factory implements Factory<ActivityConsumerReadStartTransactionInterceptor> {
  private final MembersInjector<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ActivityConsumerReadStartTransactionInterceptor_Factory(MembersInjector<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    // These asserts only run when assertions are enabled in the JVM; otherwise null arguments are
    // stored as they are.
    assert activityConsumerReadStartTransactionInterceptorMembersInjector != null;
    this.activityConsumerReadStartTransactionInterceptorMembersInjector = activityConsumerReadStartTransactionInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override public ActivityConsumerReadStartTransactionInterceptor get() {  
    // Each call creates a new interceptor with its own lazy wrapper; injectMembers applies the
    // members injector and returns that same instance.
    return MembersInjectors.injectMembers(activityConsumerReadStartTransactionInterceptorMembersInjector, new ActivityConsumerReadStartTransactionInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * Static entry point that has the same effect as calling the constructor directly.
   */
  public static Factory<ActivityConsumerReadStartTransactionInterceptor> create(MembersInjector<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    return new ActivityConsumerReadStartTransactionInterceptor_Factory(activityConsumerReadStartTransactionInterceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
