/*
 * Dagger factory that builds JNDILookupInterceptor: get pulls a ResourceMetricHome from its
 * provider, calls the constructor, then runs the members injector over the new object. Each get
 * call builds a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JNDILookupInterceptor_Factory implements Factory<JNDILookupInterceptor> {
  private final MembersInjector<JNDILookupInterceptor> jNDILookupInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;

  public JNDILookupInterceptor_Factory(
      MembersInjector<JNDILookupInterceptor> jNDILookupInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later inside get.
    assert jNDILookupInterceptorMembersInjector != null;
    this.jNDILookupInterceptorMembersInjector = jNDILookupInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
  }

  @Override
  public JNDILookupInterceptor get() {
    return MembersInjectors.injectMembers(
        jNDILookupInterceptorMembersInjector,
        new JNDILookupInterceptor(resourceMetricHomeProvider.get()));
  }

  /**
   * Static entry point that forwards both arguments unchanged to the constructor.
   */
  public static Factory<JNDILookupInterceptor> create(
      MembersInjector<JNDILookupInterceptor> jNDILookupInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider) {
    return new JNDILookupInterceptor_Factory(
        jNDILookupInterceptorMembersInjector, resourceMetricHomeProvider);
  }
}
