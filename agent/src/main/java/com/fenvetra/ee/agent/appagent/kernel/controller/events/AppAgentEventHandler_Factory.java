/*
 * A Dagger Factory that builds a new AppAgentEventHandler on each get() from a scheduler-manager
 * provider and an event-handler provider.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppAgentEventHandler_Factory implements Factory<AppAgentEventHandler> {
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<IEventHandler> eventHandlerProvider;

  public AppAgentEventHandler_Factory(
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<IEventHandler> eventHandlerProvider) {  
    // Checked only when assertions are enabled; otherwise a null provider fails later inside
    // get().
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
  }

  @Override
  public AppAgentEventHandler get() {
    // Both providers are resolved at call time, in argument order: scheduler manager first, then
    // event handler.
    return new AppAgentEventHandler(agentSchedulerManagerProvider.get(), eventHandlerProvider.get());
  }

  public static Factory<AppAgentEventHandler> create(
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<IEventHandler> eventHandlerProvider) {  
    return new AppAgentEventHandler_Factory(agentSchedulerManagerProvider, eventHandlerProvider);
  }
}
