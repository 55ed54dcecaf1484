/*
 * Produces ThreadPoolBeforeExecuteInterceptor objects for Dagger. On each get it reads the current
 * ResourceMetricHome and IBCIEngineService from their providers and passes them to the
 * interceptor's constructor. It then lets the members injector process the result before returning
 * it. The static create method and the constructor accept the same three collaborators and simply
 * keep them.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ThreadPoolBeforeExecuteInterceptor_Factory
    implements Factory<ThreadPoolBeforeExecuteInterceptor> {
  private final MembersInjector<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public ThreadPoolBeforeExecuteInterceptor_Factory(
      MembersInjector<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // These assertions fire only with assertions enabled; without them a null collaborator is kept
    // and fails later in get with a NullPointerException.
    assert threadPoolBeforeExecuteInterceptorMembersInjector != null;
    this.threadPoolBeforeExecuteInterceptorMembersInjector = threadPoolBeforeExecuteInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override public ThreadPoolBeforeExecuteInterceptor get() {  
    // A new interceptor is created per call, so the @Singleton annotation on the class has no
    // effect through this method alone.
    return MembersInjectors.injectMembers(
        threadPoolBeforeExecuteInterceptorMembersInjector, new ThreadPoolBeforeExecuteInterceptor(
            resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ThreadPoolBeforeExecuteInterceptor> create(
      MembersInjector<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // Static shortcut that just wraps the constructor.
    return new ThreadPoolBeforeExecuteInterceptor_Factory(
        threadPoolBeforeExecuteInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);  }
}
