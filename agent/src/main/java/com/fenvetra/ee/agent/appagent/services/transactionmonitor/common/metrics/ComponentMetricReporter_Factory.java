/*
 * A Dagger factory that builds a ComponentMetricReporter from a metric handler provider and a
 * config manager provider. Each get() asks both providers and constructs a new reporter, so any
 * single-instance scoping has to come from whatever holds this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory to construct instance of ComponentMetricReporter
 *
 */
public final class ComponentMetricReporter_Factory implements Factory<ComponentMetricReporter> {
  private final Provider<IMetricHandler> metricServiceProvider;
  private final Provider<IConfigManager> configManagerProvider;
  
  public ComponentMetricReporter_Factory(Provider<IMetricHandler> metricServiceProvider, Provider<IConfigManager> configManagerProvider) {  
    // Null checks run only when Java assertions are enabled.
    assert metricServiceProvider != null;
    this.metricServiceProvider = metricServiceProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ComponentMetricReporter get() {    
    // Providers are queried on each get(), not at construction.
    return new ComponentMetricReporter(metricServiceProvider.get(), configManagerProvider.get()); 
  }
  
  /**
   * Creates a new factory instance using the specified parameters.
   * 
   * @param   metricServiceProvider
   * @param   configManagerProvider
   * @return  Factory<ComponentMetricReporter>
   */
  public static Factory<ComponentMetricReporter> create(
      Provider<IMetricHandler> metricServiceProvider, Provider<IConfigManager> configManagerProvider) {
    // Equivalent to calling the constructor directly.
    return new ComponentMetricReporter_Factory(metricServiceProvider, configManagerProvider);
  }
}
