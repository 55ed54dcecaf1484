/*
 * A Dagger Factory that holds six providers and builds an AgentTransientEventManager from them.
 * Each get() asks every provider for a value and calls the manager's constructor, so each call
 * yields a new manager. Any single-instance behaviour has to come from whatever wraps this
 * factory.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations.JMXTransientOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.LiveModeOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentTransientEventManager_Factory implements Factory<AgentTransientEventManager> {
  /**
   * Stores providers rather than values, so no dependency is resolved until get() runs.
   */
  private final Provider<IAgentSchedulerManager> managerProvider;
  private final Provider<MetricHandler> metricHandlerProvider;
  private final Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider;
  private final Provider<IConfigurationChannel> configurationChannelProvider;
  private final Provider<TransientBTDiscoveryOperationsHandler> transientBTDiscoveryOperationsHandlerProvider;
  private final Provider<LiveModeOperationsHandler> liveModeOperationsHandlerProvider;

  public AgentTransientEventManager_Factory(
      Provider<IAgentSchedulerManager> managerProvider,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<TransientBTDiscoveryOperationsHandler> transientBTDiscoveryOperationsHandlerProvider,
      Provider<LiveModeOperationsHandler> liveModeOperationsHandlerProvider) {  
    // These asserts are checked only when assertions are enabled. Without them, a null provider is
    // stored and fails with NullPointerException at the first get().
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert jmxTransientOperationsHandlerProvider != null;
    this.jmxTransientOperationsHandlerProvider = jmxTransientOperationsHandlerProvider;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert transientBTDiscoveryOperationsHandlerProvider != null;
    this.transientBTDiscoveryOperationsHandlerProvider = transientBTDiscoveryOperationsHandlerProvider;
    assert liveModeOperationsHandlerProvider != null;
    this.liveModeOperationsHandlerProvider = liveModeOperationsHandlerProvider;
  }

  @Override
  public AgentTransientEventManager get() {
    // The arguments must follow the constructor's parameter order. Java evaluates them left to
    // right, so the providers are asked in that order: scheduler manager first, live-mode handler
    // last.
    return new AgentTransientEventManager(managerProvider.get(), metricHandlerProvider.get(), jmxTransientOperationsHandlerProvider.get(), configurationChannelProvider.get(), transientBTDiscoveryOperationsHandlerProvider.get(), liveModeOperationsHandlerProvider.get());
  }

  /**
   * A static shortcut equal to calling the constructor with the same six providers.
   */
  public static Factory<AgentTransientEventManager> create(
      Provider<IAgentSchedulerManager> managerProvider,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<JMXTransientOperationsHandler> jmxTransientOperationsHandlerProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<TransientBTDiscoveryOperationsHandler> transientBTDiscoveryOperationsHandlerProvider,
      Provider<LiveModeOperationsHandler> liveModeOperationsHandlerProvider) {  
    return new AgentTransientEventManager_Factory(managerProvider, metricHandlerProvider, jmxTransientOperationsHandlerProvider, configurationChannelProvider, transientBTDiscoveryOperationsHandlerProvider, liveModeOperationsHandlerProvider);
  }
}
