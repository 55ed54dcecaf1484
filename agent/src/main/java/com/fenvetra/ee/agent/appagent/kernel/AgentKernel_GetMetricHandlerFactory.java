/*
 * Builds MetricHandler values for Dagger by pulling a MetricGenerationServiceFactory from its
 * provider and passing it to AgentKernel.getMetricHandler. It is the only factory shown here with
 * a second dependency, so creating it needs both the module and that provider.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AgentKernel_GetMetricHandlerFactory implements Factory<MetricHandler> {
  private final AgentKernel module;
  /**
   * Held as a Provider rather than a resolved value, so the MetricGenerationServiceFactory is
   * looked up only when a MetricHandler is actually requested.
   */
  private final Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider;

  public AgentKernel_GetMetricHandlerFactory(AgentKernel module, Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider) {  
    assert module != null;
    this.module = module;
    assert metricGenerationServiceFactoryProvider != null;
    this.metricGenerationServiceFactoryProvider = metricGenerationServiceFactoryProvider;
  }

  @Override
  public MetricHandler get() {  
    // Each get() fetches a MetricGenerationServiceFactory from the provider first and hands it to
    // the kernel; whether repeated calls share one handler depends on the provider and on
    // AgentKernel, not on this class.
    return Preconditions.checkNotNull(module.getMetricHandler(metricGenerationServiceFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MetricHandler> create(AgentKernel module, Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider) {  
    return new AgentKernel_GetMetricHandlerFactory(module, metricGenerationServiceFactoryProvider);
  }
}
