/*
 * Builds AsyncTaskExecutionInterceptor instances for Dagger. Each get() takes the current
 * SegmentManager from its provider and wraps the service provider in DoubleCheck.lazy, so the
 * TransactionMonitoringService is fetched only when the interceptor first asks for it. Member
 * injection is then run on the new instance before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskExecutionInterceptor_Factory
  implements Factory<AsyncTaskExecutionInterceptor>
{
  private final MembersInjector<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;
  private final Provider<TransactionMonitoringService> serviceProvider;

  /**
   * The asserts run only when assertions are enabled; otherwise null providers are stored
   * unchecked.
   */
  public AsyncTaskExecutionInterceptor_Factory(MembersInjector<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider)
  {
    assert (asyncTaskExecutionInterceptorMembersInjector != null);
    this.asyncTaskExecutionInterceptorMembersInjector = asyncTaskExecutionInterceptorMembersInjector;
    assert (segmentManagerProvider != null);
    this.segmentManagerProvider = segmentManagerProvider;
    assert (serviceProvider != null);
    this.serviceProvider = serviceProvider;
  }

  @Override
  public AsyncTaskExecutionInterceptor get()
  {
    // DoubleCheck.lazy makes the wrapped provider be called at most once per Lazy, which matches
    // the caching in getTransactionMonitor.
    return MembersInjectors.injectMembers(this.asyncTaskExecutionInterceptorMembersInjector, new AsyncTaskExecutionInterceptor(this.segmentManagerProvider.get(), DoubleCheck.lazy(this.serviceProvider)));
  }

  /**
   * Static entry point that just calls the constructor with the same three arguments.
   */
  public static Factory<AsyncTaskExecutionInterceptor> create(MembersInjector<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider)
  {
    return new AsyncTaskExecutionInterceptor_Factory(asyncTaskExecutionInterceptorMembersInjector, segmentManagerProvider, serviceProvider);
  }
}
