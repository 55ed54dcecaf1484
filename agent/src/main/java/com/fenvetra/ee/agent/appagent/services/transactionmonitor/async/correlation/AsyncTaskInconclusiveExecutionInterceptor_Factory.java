/*
 * Builds AsyncTaskInconclusiveExecutionInterceptor instances for Dagger. Unlike the parent
 * factory, get() calls serviceProvider.get() directly, so the TransactionMonitoringService is
 * resolved when the interceptor is built rather than on first use. Member injection is then
 * applied to the new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskInconclusiveExecutionInterceptor_Factory
  implements Factory<AsyncTaskInconclusiveExecutionInterceptor>
{
  private final MembersInjector<AsyncTaskInconclusiveExecutionInterceptor> asyncTaskInconclusiveExecutionInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;
  private final Provider<TransactionMonitoringService> serviceProvider;

  /**
   * Each provider is checked by an assert, which fires only when assertions are enabled.
   */
  public AsyncTaskInconclusiveExecutionInterceptor_Factory(MembersInjector<AsyncTaskInconclusiveExecutionInterceptor> asyncTaskInconclusiveExecutionInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider)
  {
    assert (asyncTaskInconclusiveExecutionInterceptorMembersInjector != null);
    this.asyncTaskInconclusiveExecutionInterceptorMembersInjector = asyncTaskInconclusiveExecutionInterceptorMembersInjector;
    assert (segmentManagerProvider != null);
    this.segmentManagerProvider = segmentManagerProvider;
    assert (serviceProvider != null);
    this.serviceProvider = serviceProvider;
  }

  @Override
  public AsyncTaskInconclusiveExecutionInterceptor get()
  {
    // Each call builds a new instance from the providers' current values; any singleton scoping
    // happens outside this factory.
    return MembersInjectors.injectMembers(this.asyncTaskInconclusiveExecutionInterceptorMembersInjector, new AsyncTaskInconclusiveExecutionInterceptor(this.segmentManagerProvider.get(), this.serviceProvider.get()));
  }

  /**
   * Static helper that just calls the constructor with the same three arguments.
   */
  public static Factory<AsyncTaskInconclusiveExecutionInterceptor> create(MembersInjector<AsyncTaskInconclusiveExecutionInterceptor> asyncTaskInconclusiveExecutionInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider, Provider<TransactionMonitoringService> serviceProvider)
  {
    return new AsyncTaskInconclusiveExecutionInterceptor_Factory(asyncTaskInconclusiveExecutionInterceptorMembersInjector, segmentManagerProvider, serviceProvider);
  }
}
