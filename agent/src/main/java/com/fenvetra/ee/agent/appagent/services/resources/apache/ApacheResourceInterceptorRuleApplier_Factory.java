/*
 * Builds ApacheResourceInterceptorRuleApplier instances for the Dagger object graph. The
 * constructor stores one members injector and five providers. Each get() call asks every provider
 * for a value and passes the values to the applier's constructor in a fixed order. It then runs
 * the members injector on the new object before returning it. create() is a static shortcut to the
 * constructor, and the factory keeps no state beyond these six final references.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseCompletedInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolLeaseInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ObjectPoolReleaseInterceptor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheResourceInterceptorRuleApplier_Factory implements Factory<ApacheResourceInterceptorRuleApplier> {
  /**
   * Applies field and method injection to the applier; get() runs it only after the constructor
   * has received all five provider values.
   */
  private final MembersInjector<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierMembersInjector;

  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;

  private final Provider<Apache42ConnectionPoolInterceptorHandler> interceptorHandlerProvider;

  private final Provider<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorProvider;

  private final Provider<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorProvider;

  private final Provider<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorProvider;

  public ApacheResourceInterceptorRuleApplier_Factory(
      MembersInjector<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<Apache42ConnectionPoolInterceptorHandler> interceptorHandlerProvider,
      Provider<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorProvider,
      Provider<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorProvider,
      Provider<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorProvider) {  
    // These asserts reject null arguments only when the JVM runs with assertions enabled (-ea).
    // Otherwise a null is stored and fails later as a NullPointerException inside get().
    assert apacheResourceInterceptorRuleApplierMembersInjector != null;
    this.apacheResourceInterceptorRuleApplierMembersInjector = apacheResourceInterceptorRuleApplierMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert interceptorHandlerProvider != null;
    this.interceptorHandlerProvider = interceptorHandlerProvider;
    assert objectPoolLeaseInterceptorProvider != null;
    this.objectPoolLeaseInterceptorProvider = objectPoolLeaseInterceptorProvider;
    assert objectPoolLeaseCompletedInterceptorProvider != null;
    this.objectPoolLeaseCompletedInterceptorProvider = objectPoolLeaseCompletedInterceptorProvider;
    assert objectPoolReleaseInterceptorProvider != null;
    this.objectPoolReleaseInterceptorProvider = objectPoolReleaseInterceptorProvider;
  }

  /**
   * Each call yields a new applier, since nothing is cached here; whether the five collaborators
   * are shared across calls depends on how their own providers are scoped. The argument order must
   * match the applier constructor: metric home, connection-pool handler, then the lease,
   * lease-completed and release interceptors.
   */
  @Override
  public ApacheResourceInterceptorRuleApplier get() {
    return MembersInjectors.injectMembers(
        apacheResourceInterceptorRuleApplierMembersInjector, new ApacheResourceInterceptorRuleApplier(
            resourceMetricHomeProvider.get(),
            interceptorHandlerProvider.get(),
            objectPoolLeaseInterceptorProvider.get(),
            objectPoolLeaseCompletedInterceptorProvider.get(),
            objectPoolReleaseInterceptorProvider.get()));
  }

  /**
   * Equivalent to calling the constructor, so wiring code can obtain the factory through a static
   * method.
   */
  public static Factory<ApacheResourceInterceptorRuleApplier> create(
      MembersInjector<ApacheResourceInterceptorRuleApplier> apacheResourceInterceptorRuleApplierMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<Apache42ConnectionPoolInterceptorHandler> interceptorHandlerProvider,
      Provider<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorProvider,
      Provider<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorProvider,
      Provider<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorProvider) {  
    return new ApacheResourceInterceptorRuleApplier_Factory(
        apacheResourceInterceptorRuleApplierMembersInjector, resourceMetricHomeProvider, interceptorHandlerProvider, objectPoolLeaseInterceptorProvider, objectPoolLeaseCompletedInterceptorProvider, objectPoolReleaseInterceptorProvider);
  }
}
