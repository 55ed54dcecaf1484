/*
 * Builds Apache42ConnectionPoolInterceptorHandler instances from one javax.inject Provider per
 * constructor argument plus a Dagger MembersInjector. Each get() call pulls a value from every
 * provider, constructs a new handler, then applies member injection before returning it. This
 * class does not cache, so each call to get() itself creates a new handler. create is a static
 * shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourceMonitorHelper;
import com.fenvetra.ee.agent.appagent.services.resources.common.ResourcePoolNameDeterminer;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Apache42ConnectionPoolInterceptorHandler_Factory implements Factory<Apache42ConnectionPoolInterceptorHandler> {
  /**
   * Applied to each new handler after construction, on top of what the constructor arguments
   * supply.
   */
  private final MembersInjector<Apache42ConnectionPoolInterceptorHandler> apache42ConnectionPoolInterceptorHandlerMembersInjector;

  /**
   * One provider per handler constructor parameter, stored and later called in the same order as
   * those parameters.
   */
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<IMetricHandler> metricHandlerProvider;

  private final Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider;

  private final Provider<ResourceMonitorHelper> resourceMonitorHelperProvider;

  private final Provider<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigProvider;

  public Apache42ConnectionPoolInterceptorHandler_Factory(
      MembersInjector<Apache42ConnectionPoolInterceptorHandler> apache42ConnectionPoolInterceptorHandlerMembersInjector, 
      Provider<ResourceMetricHome> resourceMetricHomeProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<IMetricHandler> metricHandlerProvider, 
      Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider, 
      Provider<ResourceMonitorHelper> resourceMonitorHelperProvider, 
      Provider<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigProvider) {  
    // These asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and fails with a NullPointerException at the first get().
    assert apache42ConnectionPoolInterceptorHandlerMembersInjector != null;
    this.apache42ConnectionPoolInterceptorHandlerMembersInjector = apache42ConnectionPoolInterceptorHandlerMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert resourcePoolNameDeterminerProvider != null;
    this.resourcePoolNameDeterminerProvider = resourcePoolNameDeterminerProvider;
    assert resourceMonitorHelperProvider != null;
    this.resourceMonitorHelperProvider = resourceMonitorHelperProvider;
    assert apacheResourcePoolNameConfigProvider != null;
    this.apacheResourcePoolNameConfigProvider = apacheResourcePoolNameConfigProvider;
  }

  @Override
  public Apache42ConnectionPoolInterceptorHandler get() {
    // Each provider is called afresh on every get(), and injectMembers returns the same handler
    // instance it was given after injecting into it.
    return MembersInjectors.injectMembers(apache42ConnectionPoolInterceptorHandlerMembersInjector, new Apache42ConnectionPoolInterceptorHandler(
        resourceMetricHomeProvider.get(), 
        threadLocalManagerProvider.get(), 
        metricHandlerProvider.get(), 
        resourcePoolNameDeterminerProvider.get(), 
        resourceMonitorHelperProvider.get(), 
        apacheResourcePoolNameConfigProvider.get()));
  }

  /**
   * Does the same as the constructor, with the same argument order and the same non-null
   * expectations.
   */
  public static Factory<Apache42ConnectionPoolInterceptorHandler> create(
      MembersInjector<Apache42ConnectionPoolInterceptorHandler> apache42ConnectionPoolInterceptorHandlerMembersInjector, 
      Provider<ResourceMetricHome> resourceMetricHomeProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<IMetricHandler> metricHandlerProvider, 
      Provider<ResourcePoolNameDeterminer> resourcePoolNameDeterminerProvider, 
      Provider<ResourceMonitorHelper> resourceMonitorHelperProvider, 
      Provider<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigProvider) {  
    return new Apache42ConnectionPoolInterceptorHandler_Factory(apache42ConnectionPoolInterceptorHandlerMembersInjector, resourceMetricHomeProvider, threadLocalManagerProvider, metricHandlerProvider, resourcePoolNameDeterminerProvider, resourceMonitorHelperProvider, apacheResourcePoolNameConfigProvider);
  }
}
