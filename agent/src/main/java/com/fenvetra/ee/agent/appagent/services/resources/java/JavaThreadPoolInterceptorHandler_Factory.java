/*
 * Dagger factory that builds JavaThreadPoolInterceptorHandler instances. It keeps a members
 * injector and one provider for each constructor dependency. Each call to get() asks every
 * provider for a value, passes the values to the handler constructor, then runs member injection
 * on the new object and returns it. get() does no caching itself, so every call constructs a new
 * handler; any single-instance behaviour has to come from whatever holds this factory.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JavaThreadPoolInterceptorHandler_Factory implements Factory<JavaThreadPoolInterceptorHandler> {

  /**
   * Applied after construction to fill any injectable fields or methods of the handler.
   */
  private final MembersInjector<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerMembersInjector;

  /**
   * One provider per constructor parameter; each is read on every get() call, not once at factory
   * creation.
   */
  private final Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<IMetricHandler> metricHandlerProvider;

  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;

  private final Provider<ResourceMonitorHelper> resourceMonitorHelperProvider;

  private final Provider<JavaThreadPoolNameConfig> javaThreadPoolNameConfigProvider;

  public JavaThreadPoolInterceptorHandler_Factory(
      MembersInjector<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerMembersInjector,
      Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<ResourceMonitorHelper> resourceMonitorHelperProvider,
      Provider<JavaThreadPoolNameConfig> javaThreadPoolNameConfigProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null is stored
    // silently and fails later in get().
    assert javaThreadPoolInterceptorHandlerMembersInjector != null;
    this.javaThreadPoolInterceptorHandlerMembersInjector = javaThreadPoolInterceptorHandlerMembersInjector;
    assert resourcePoolNameDeterminerProvider != null;
    this.resourcePoolNameDeterminerProvider = resourcePoolNameDeterminerProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert resourceMonitorHelperProvider != null;
    this.resourceMonitorHelperProvider = resourceMonitorHelperProvider;
    assert javaThreadPoolNameConfigProvider != null;
    this.javaThreadPoolNameConfigProvider = javaThreadPoolNameConfigProvider;
  }

  @Override public JavaThreadPoolInterceptorHandler get() {
    // Provider values are passed in the handler constructor's own order (name determiner first),
    // which differs from the order the handler forwards them to its superclass.
    return MembersInjectors.injectMembers(
        javaThreadPoolInterceptorHandlerMembersInjector, new JavaThreadPoolInterceptorHandler(resourcePoolNameDeterminerProvider.get(), threadLocalManagerProvider.get(), metricHandlerProvider.get(), resourceMetricHomeProvider.get(), resourceMonitorHelperProvider.get(), javaThreadPoolNameConfigProvider.get()));
  }

  /**
   * Static entry point that builds the factory from the same injector and providers the
   * constructor takes.
   */
  public static Factory<JavaThreadPoolInterceptorHandler> create(
      MembersInjector<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerMembersInjector,
      Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<ResourceMonitorHelper> resourceMonitorHelperProvider,
      Provider<JavaThreadPoolNameConfig> javaThreadPoolNameConfigProvider) {
    return new JavaThreadPoolInterceptorHandler_Factory(javaThreadPoolInterceptorHandlerMembersInjector, resourcePoolNameDeterminerProvider, threadLocalManagerProvider, metricHandlerProvider, resourceMetricHomeProvider, resourceMonitorHelperProvider, javaThreadPoolNameConfigProvider);
  }
}
