/*
 * Supplies ObjectPoolLeaseCompletedInterceptor instances for Dagger. It holds providers for the
 * interceptor's two constructor dependencies plus a members injector. Each get() builds an
 * interceptor from the providers' values and then runs members injection on it. The static
 * create() is a shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ObjectPoolLeaseCompletedInterceptor_Factory implements Factory<ObjectPoolLeaseCompletedInterceptor> {
  private final MembersInjector<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  
  public ObjectPoolLeaseCompletedInterceptor_Factory(MembersInjector<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and surfaces as a NullPointerException in get().
    assert objectPoolLeaseCompletedInterceptorMembersInjector != null;
    this.objectPoolLeaseCompletedInterceptorMembersInjector = objectPoolLeaseCompletedInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public ObjectPoolLeaseCompletedInterceptor get() {
    // Nothing is cached here: each call obtains the dependencies from the providers, constructs a
    // new interceptor, and lets the members injector fill its injected members before returning
    // that same instance.
    return MembersInjectors.injectMembers(objectPoolLeaseCompletedInterceptorMembersInjector, new ObjectPoolLeaseCompletedInterceptor(resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ObjectPoolLeaseCompletedInterceptor> create(MembersInjector<ObjectPoolLeaseCompletedInterceptor> objectPoolLeaseCompletedInterceptorMembersInjector, Provider<ResourceMetricHome> resourceMetricHomeProvider, Provider<IBCIEngineService> bciEngineProvider) {    
    return new ObjectPoolLeaseCompletedInterceptor_Factory(objectPoolLeaseCompletedInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);
  }
}
