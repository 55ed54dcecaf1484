/*
 * Creates ActivityLoopEntryPointInterceptor instances for Dagger. Each get() builds a new
 * interceptor with the no-argument constructor and runs the stored members injector on it before
 * returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ActivityLoopEntryPointInterceptor_Factory implements Factory<ActivityLoopEntryPointInterceptor> {
  private final MembersInjector<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorMembersInjector;

  public ActivityLoopEntryPointInterceptor_Factory(
      MembersInjector<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorMembersInjector) {  
    assert activityLoopEntryPointInterceptorMembersInjector != null;
    this.activityLoopEntryPointInterceptorMembersInjector = activityLoopEntryPointInterceptorMembersInjector;
  }

  @Override
  public ActivityLoopEntryPointInterceptor get() {
    // injectMembers applies the members injector to the fresh instance and returns that same
    // instance. Member injection therefore finishes after construction and before the caller
    // receives the object.
    return MembersInjectors.injectMembers(
        activityLoopEntryPointInterceptorMembersInjector, new ActivityLoopEntryPointInterceptor());
  }

  public static Factory<ActivityLoopEntryPointInterceptor> create(
      MembersInjector<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorMembersInjector) {  
    return new ActivityLoopEntryPointInterceptor_Factory(activityLoopEntryPointInterceptorMembersInjector);
  }
}
