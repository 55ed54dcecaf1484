/*
 * Supplies ObjectPoolReleaseInterceptor instances for Dagger from a members injector and two
 * dependency providers. Each get() creates an interceptor from the providers' values and then
 * injects its members. create() only forwards to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ObjectPoolReleaseInterceptor_Factory implements Factory<ObjectPoolReleaseInterceptor> {
  private final MembersInjector<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  
  public ObjectPoolReleaseInterceptor_Factory(MembersInjector<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {  
    // These checks apply only when assertions are enabled; otherwise a null provider causes a
    // NullPointerException later, in get().
    assert objectPoolReleaseInterceptorMembersInjector != null;
    this.objectPoolReleaseInterceptorMembersInjector = objectPoolReleaseInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public ObjectPoolReleaseInterceptor get() {
    // No instance is reused by this method: each call constructs a fresh interceptor and returns
    // the same object after members injection.
    return MembersInjectors.injectMembers(objectPoolReleaseInterceptorMembersInjector, new ObjectPoolReleaseInterceptor(resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ObjectPoolReleaseInterceptor> create(MembersInjector<ObjectPoolReleaseInterceptor> objectPoolReleaseInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {    
    return new ObjectPoolReleaseInterceptor_Factory(objectPoolReleaseInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);
  }
}
