/*
 * Dagger factory for AsyncTaskCalleeCancellationInterceptor. It keeps a MembersInjector and a
 * SegmentManager provider. Each get() builds a new interceptor from the provider's current value,
 * runs member injection on it, and returns it. create wraps the constructor with identical
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskCalleeCancellationInterceptor_Factory implements Factory<AsyncTaskCalleeCancellationInterceptor> {
  private final MembersInjector<AsyncTaskCalleeCancellationInterceptor>
      asyncTaskCalleeCancellationInterceptorMembersInjector;

  private final Provider<SegmentManager> segmentManagerProvider;

  public AsyncTaskCalleeCancellationInterceptor_Factory(
      MembersInjector<AsyncTaskCalleeCancellationInterceptor>
          asyncTaskCalleeCancellationInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider) {
    // Checked only with assertions enabled; with them off, a null injector or provider is kept and
    // fails when get() runs.
    assert asyncTaskCalleeCancellationInterceptorMembersInjector != null;
    this.asyncTaskCalleeCancellationInterceptorMembersInjector =
        asyncTaskCalleeCancellationInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
  }

  @Override
  public AsyncTaskCalleeCancellationInterceptor get() {
    // Member injection runs on the newly built object, after its constructor has already handed
    // the segment manager to the superclass.
    return MembersInjectors.injectMembers(
        asyncTaskCalleeCancellationInterceptorMembersInjector,
        new AsyncTaskCalleeCancellationInterceptor(segmentManagerProvider.get()));
  }

  public static Factory<AsyncTaskCalleeCancellationInterceptor> create(
      MembersInjector<AsyncTaskCalleeCancellationInterceptor>
          asyncTaskCalleeCancellationInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider) {
    // Adds nothing beyond the constructor, so its argument order must stay in step with the
    // constructor's.
    return new AsyncTaskCalleeCancellationInterceptor_Factory(
        asyncTaskCalleeCancellationInterceptorMembersInjector, segmentManagerProvider);
  }
}
