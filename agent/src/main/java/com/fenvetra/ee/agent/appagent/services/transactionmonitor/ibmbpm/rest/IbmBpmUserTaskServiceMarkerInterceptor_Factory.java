/*
 * Creates IbmBpmUserTaskServiceMarkerInterceptor instances for Dagger from a holder provider and a
 * members injector. Each get() builds a new interceptor; the factory itself keeps no instance
 * despite the class's @Singleton annotation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskServiceMarkerInterceptor_Factory implements Factory<IbmBpmUserTaskServiceMarkerInterceptor> {
  private final MembersInjector<IbmBpmUserTaskServiceMarkerInterceptor>
      ibmBpmUserTaskServiceMarkerInterceptorMembersInjector;
  private final Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider;

  public IbmBpmUserTaskServiceMarkerInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskServiceMarkerInterceptor>
          ibmBpmUserTaskServiceMarkerInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider) {
    assert ibmBpmUserTaskServiceMarkerInterceptorMembersInjector != null;
    this.ibmBpmUserTaskServiceMarkerInterceptorMembersInjector =
        ibmBpmUserTaskServiceMarkerInterceptorMembersInjector;
    assert threadUtilProvider != null;
    this.threadUtilProvider = threadUtilProvider;
  }

  @Override
  public IbmBpmUserTaskServiceMarkerInterceptor get() {
    // Resolves the holder, constructs the interceptor with it, then applies member injection and
    // returns that same object.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskServiceMarkerInterceptorMembersInjector,
        new IbmBpmUserTaskServiceMarkerInterceptor(threadUtilProvider.get()));
  }

  public static Factory<IbmBpmUserTaskServiceMarkerInterceptor> create(
      MembersInjector<IbmBpmUserTaskServiceMarkerInterceptor>
          ibmBpmUserTaskServiceMarkerInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider) {
    return new IbmBpmUserTaskServiceMarkerInterceptor_Factory(
        ibmBpmUserTaskServiceMarkerInterceptorMembersInjector, threadUtilProvider);
  }
}
