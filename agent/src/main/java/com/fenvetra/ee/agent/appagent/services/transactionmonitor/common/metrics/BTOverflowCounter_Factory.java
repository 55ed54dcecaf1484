/*
 * Builds BTOverflowCounter instances for dependency injection from four providers, one for each
 * constructor argument. Each get call asks every provider for its current value and constructs a
 * new counter, so the constructor's setup, including scheduling the reporter, runs again on every
 * get.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public  final class BTOverflowCounter_Factory implements Factory<BTOverflowCounter> {
  private final Provider<IMetricHandler> metricServiceProvider;
  private final Provider<EventHandler> eventHandlerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled; otherwise a
   * null provider fails later, when get calls it.
   */
  public BTOverflowCounter_Factory(Provider<IMetricHandler> metricServiceProvider, Provider<EventHandler> eventHandlerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    assert metricServiceProvider != null;
    this.metricServiceProvider = metricServiceProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public BTOverflowCounter get() {  
    return new BTOverflowCounter(metricServiceProvider.get(), eventHandlerProvider.get(), configManagerProvider.get(), schedulerManagerProvider.get());  
  }

  /**
   * Static entry point equivalent to the constructor, returned as the Factory interface.
   */
  public static Factory<BTOverflowCounter> create(Provider<IMetricHandler> metricServiceProvider, Provider<EventHandler> eventHandlerProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new BTOverflowCounter_Factory(metricServiceProvider, eventHandlerProvider, configManagerProvider, schedulerManagerProvider);  
  }
}
