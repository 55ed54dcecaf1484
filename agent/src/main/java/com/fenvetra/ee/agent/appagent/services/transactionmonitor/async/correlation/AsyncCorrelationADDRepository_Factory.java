/*
 * Builds AsyncCorrelationADDRepository instances by drawing each of its four dependencies from a
 * Provider when get is called, not when the factory is created.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AsyncCorrelationADDRepository_Factory implements Factory<AsyncCorrelationADDRepository> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<EventHandler> eventHandlerProvider;
  private final Provider<IConfigurationChannel> configChannelProvider;

  public AsyncCorrelationADDRepository_Factory(Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigurationChannel> configChannelProvider) {
    // These asserts run only when assertions are enabled in the JVM; otherwise a null provider is
    // stored and fails later inside get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
  }

  @Override
  public AsyncCorrelationADDRepository get() {
    return new AsyncCorrelationADDRepository(
        configManagerProvider.get(),
        agentSchedulerManagerProvider.get(),
        eventHandlerProvider.get(),
        configChannelProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor, returned as the Factory interface.
   */
  public static Factory<AsyncCorrelationADDRepository> create(Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigurationChannel> configChannelProvider) {
    return new AsyncCorrelationADDRepository_Factory(configManagerProvider, agentSchedulerManagerProvider,
        eventHandlerProvider, configChannelProvider);
  }
}
