/*
 * Supplies ObjectPoolLeaseInterceptor instances for Dagger. It keeps a members injector and
 * providers for ResourceMetricHome and IBCIEngineService. Each get() constructs a new interceptor
 * from the current provider values and applies members injection before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ObjectPoolLeaseInterceptor_Factory implements Factory<ObjectPoolLeaseInterceptor> {
  private final MembersInjector<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  
  public ObjectPoolLeaseInterceptor_Factory(MembersInjector<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {  
    // Checked only with assertions enabled; a null provider otherwise fails with a
    // NullPointerException on the first get().
    assert objectPoolLeaseInterceptorMembersInjector != null;
    this.objectPoolLeaseInterceptorMembersInjector = objectPoolLeaseInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public ObjectPoolLeaseInterceptor get() {
    // Each call yields a new interceptor. The two providers are read in constructor-argument
    // order, and then the members injector fills the new object's injected members.
    return MembersInjectors.injectMembers(objectPoolLeaseInterceptorMembersInjector, new ObjectPoolLeaseInterceptor(resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ObjectPoolLeaseInterceptor> create(MembersInjector<ObjectPoolLeaseInterceptor> objectPoolLeaseInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {    
    return new ObjectPoolLeaseInterceptor_Factory(objectPoolLeaseInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);
  }
}
