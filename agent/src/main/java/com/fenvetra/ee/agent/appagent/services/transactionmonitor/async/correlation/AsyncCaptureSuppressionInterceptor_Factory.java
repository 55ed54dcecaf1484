/*
 * Builds AsyncCaptureSuppressionInterceptor instances for Dagger. get() takes a ThreadLocalManager
 * from its provider, constructs a new interceptor with it and then applies member injection before
 * returning it, so each call yields a fresh object. create() is a static shorthand for the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncCaptureSuppressionInterceptor_Factory implements Factory<AsyncCaptureSuppressionInterceptor> {
  private final MembersInjector<AsyncCaptureSuppressionInterceptor> asyncCaptureSuppressionInterceptorMembersInjector;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public AsyncCaptureSuppressionInterceptor_Factory(
      MembersInjector<AsyncCaptureSuppressionInterceptor> asyncCaptureSuppressionInterceptorMembersInjector, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    // Active only with assertions enabled; otherwise a null argument surfaces later, when get()
    // uses it.
    assert asyncCaptureSuppressionInterceptorMembersInjector != null;
    this.asyncCaptureSuppressionInterceptorMembersInjector = asyncCaptureSuppressionInterceptorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public AsyncCaptureSuppressionInterceptor get() {  
    // Injection runs on the already constructed object, and that same object is returned.
    return MembersInjectors.injectMembers(asyncCaptureSuppressionInterceptorMembersInjector, new AsyncCaptureSuppressionInterceptor(threadLocalManagerProvider.get()));
  }

  public static Factory<AsyncCaptureSuppressionInterceptor> create(
      MembersInjector<AsyncCaptureSuppressionInterceptor> asyncCaptureSuppressionInterceptorMembersInjector, 
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    return new AsyncCaptureSuppressionInterceptor_Factory(asyncCaptureSuppressionInterceptorMembersInjector, threadLocalManagerProvider);
  }
}
