/*
 * Builds ThreadPoolShutdownInterceptor instances for dependency injection. Each get() takes a
 * SegmentManager from its provider, calls the interceptor's constructor, then runs member
 * injection on the new object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ThreadPoolShutdownInterceptor_Factory implements Factory<ThreadPoolShutdownInterceptor> {
  private final MembersInjector<ThreadPoolShutdownInterceptor> threadPoolShutdownInterceptorMembersInjector;
  private final Provider<SegmentManager> segmentManagerProvider;

  public ThreadPoolShutdownInterceptor_Factory(
      MembersInjector<ThreadPoolShutdownInterceptor> threadPoolShutdownInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider) {  
    // These asserts run only when assertions are enabled; otherwise a null argument surfaces on
    // the first get().
    assert threadPoolShutdownInterceptorMembersInjector != null;
    this.threadPoolShutdownInterceptorMembersInjector = threadPoolShutdownInterceptorMembersInjector;  
    assert segmentManagerProvider != null;
    this.segmentManagerProvider = segmentManagerProvider;
  }

  @Override
  public ThreadPoolShutdownInterceptor get() {  
    // Every call yields a new interceptor; any singleton scoping has to come from whatever wraps
    // this factory.
    return MembersInjectors.injectMembers(threadPoolShutdownInterceptorMembersInjector, new ThreadPoolShutdownInterceptor(segmentManagerProvider.get()));
  }

  public static Factory<ThreadPoolShutdownInterceptor> create(
      MembersInjector<ThreadPoolShutdownInterceptor> threadPoolShutdownInterceptorMembersInjector,
      Provider<SegmentManager> segmentManagerProvider) {    
    // Same result as calling the constructor directly.
    return new ThreadPoolShutdownInterceptor_Factory(threadPoolShutdownInterceptorMembersInjector, segmentManagerProvider);
  }
}
