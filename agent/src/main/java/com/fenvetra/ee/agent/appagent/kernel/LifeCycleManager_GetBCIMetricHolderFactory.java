/*
 * Dagger Factory that builds an IBCIEngineMetricHolder through
 * LifeCycleManager.getBCIMetricHolder. On every get it passes that method a MetricHandler fetched
 * fresh from its Provider.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LifeCycleManager_GetBCIMetricHolderFactory implements Factory<IBCIEngineMetricHolder> {
  private final LifeCycleManager module;

  private final Provider<MetricHandler> metricHandlerProvider;

  public LifeCycleManager_GetBCIMetricHolderFactory(
      LifeCycleManager module,
      Provider<MetricHandler> metricHandlerProvider) {  
    // The null checks rely on assert, so they hold only when assertions are enabled.
    assert module != null;
    this.module = module;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
  }

  @Override
  public IBCIEngineMetricHolder get() {
    // The provider is called before the module method. A null result throws NullPointerException
    // with the message below instead of being returned.
    return Preconditions.checkNotNull(
        module.getBCIMetricHolder(metricHandlerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IBCIEngineMetricHolder> create(
      LifeCycleManager module,
      Provider<MetricHandler> metricHandlerProvider) {  
    return new LifeCycleManager_GetBCIMetricHolderFactory(module, metricHandlerProvider);
  }
}
