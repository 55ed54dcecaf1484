/*
 * Creates ThreadPoolExecuteInterceptor objects for Dagger. Every get call fetches a
 * ResourceMetricHome and an IBCIEngineService from the stored providers and builds the interceptor
 * with them. It then applies the members injector and returns the injected object. The constructor
 * and create only record the three collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ThreadPoolExecuteInterceptor_Factory
    implements Factory<ThreadPoolExecuteInterceptor> {
  private final MembersInjector<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public ThreadPoolExecuteInterceptor_Factory(
      MembersInjector<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // Active only under enabled Java assertions; otherwise a null collaborator is stored and
    // causes a NullPointerException once get runs.
    assert threadPoolExecuteInterceptorMembersInjector != null;
    this.threadPoolExecuteInterceptorMembersInjector = threadPoolExecuteInterceptorMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override public ThreadPoolExecuteInterceptor get() {  
    // Builds a new interceptor each time, so singleton behaviour depends on how this factory is
    // wrapped elsewhere.
    return MembersInjectors.injectMembers(
        threadPoolExecuteInterceptorMembersInjector, new ThreadPoolExecuteInterceptor(
            resourceMetricHomeProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<ThreadPoolExecuteInterceptor> create(
      MembersInjector<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<IBCIEngineService> bciEngineProvider) {  
    // Static helper identical in effect to the public constructor.
    return new ThreadPoolExecuteInterceptor_Factory(
        threadPoolExecuteInterceptorMembersInjector, resourceMetricHomeProvider, bciEngineProvider);  }
}
