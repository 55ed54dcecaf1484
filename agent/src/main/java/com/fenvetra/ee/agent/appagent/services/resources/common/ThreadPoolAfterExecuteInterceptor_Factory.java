/*
 * Builds ThreadPoolAfterExecuteInterceptor objects for Dagger. Each get call pulls a
 * ResourceMetricHome and an IBCIEngineService from their providers and constructs the interceptor
 * with them. It then runs the members injector over the new object before returning it. The
 * constructor and the static create method take the same three collaborators and only store them.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ThreadPoolAfterExecuteInterceptor_Factory
    implements Factory<ThreadPoolAfterExecuteInterceptor> {
  private final MembersInjector<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public ThreadPoolAfterExecuteInterceptor_Factory(
      MembersInjector<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // These checks run only when Java assertions are enabled; otherwise a null argument is stored
    // and surfaces as a NullPointerException in get.
    assert threadPoolAfterExecuteInterceptorMembersInjector != null;
    this.threadPoolAfterExecuteInterceptorMembersInjector = threadPoolAfterExecuteInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override public ThreadPoolAfterExecuteInterceptor get() {  
    // A fresh interceptor is built on every call, so the class's @Singleton scope is not enforced
    // by this method.
    return MembersInjectors.injectMembers(
        threadPoolAfterExecuteInterceptorMembersInjector, new ThreadPoolAfterExecuteInterceptor(
            resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ThreadPoolAfterExecuteInterceptor> create(
      MembersInjector<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // Convenience entry point, equivalent to calling the constructor directly.
    return new ThreadPoolAfterExecuteInterceptor_Factory(
        threadPoolAfterExecuteInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);  }
}
