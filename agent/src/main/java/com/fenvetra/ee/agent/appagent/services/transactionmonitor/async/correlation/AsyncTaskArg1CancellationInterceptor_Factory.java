/*
 * Supplies AsyncTaskArg1CancellationInterceptor instances through Dagger's Factory interface.
 * get() takes a SegmentManager from its provider, builds the interceptor with it, and then runs
 * the members injector on the new object, so member injection follows construction. Each get()
 * call creates a new interceptor; create() is a static form of the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncTaskArg1CancellationInterceptor_Factory implements Factory<AsyncTaskArg1CancellationInterceptor> {
  private final MembersInjector<AsyncTaskArg1CancellationInterceptor> asyncTaskArg1CancellationInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;

  public AsyncTaskArg1CancellationInterceptor_Factory(MembersInjector<AsyncTaskArg1CancellationInterceptor> asyncTaskArg1CancellationInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider) {  
    // These assertions are checked only with assertions enabled; otherwise a null argument fails
    // later inside get().
    assert asyncTaskArg1CancellationInterceptorMembersInjector != null;
    this.asyncTaskArg1CancellationInterceptorMembersInjector = asyncTaskArg1CancellationInterceptorMembersInjector;
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
  }

  @Override
  public AsyncTaskArg1CancellationInterceptor get() {  
    // The members injector's result is returned, which is the same interceptor after its fields
    // and methods are injected.
    return MembersInjectors.injectMembers(asyncTaskArg1CancellationInterceptorMembersInjector, new AsyncTaskArg1CancellationInterceptor(segmentManagerProvider.get()));
  }

  public static Factory<AsyncTaskArg1CancellationInterceptor> create(MembersInjector<AsyncTaskArg1CancellationInterceptor> asyncTaskArg1CancellationInterceptorMembersInjector, Provider<SegmentManager> segmentManagerProvider) {  
    // Equivalent to calling the constructor with the same two arguments.
    return new AsyncTaskArg1CancellationInterceptor_Factory(asyncTaskArg1CancellationInterceptorMembersInjector, segmentManagerProvider);
  }
}
