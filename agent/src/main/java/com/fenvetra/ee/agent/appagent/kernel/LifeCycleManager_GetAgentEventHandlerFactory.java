/*
 * Dagger Factory that produces an IAgentEventDataHandler by calling
 * LifeCycleManager.getAgentEventHandler. On every get call it feeds that method a scheduler
 * manager and an event handler taken from the injected Providers.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LifeCycleManager_GetAgentEventHandlerFactory implements Factory<IAgentEventDataHandler> {
  private final LifeCycleManager module;

  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  private final Provider<EventHandler> eventHandlerProvider;

  public LifeCycleManager_GetAgentEventHandlerFactory(
      LifeCycleManager module,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, in get.
    assert module != null;
    this.module = module;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
  }

  @Override
  public IAgentEventDataHandler get() {
    // Both providers are called on each get. A null from the module method makes
    // Preconditions.checkNotNull throw NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getAgentEventHandler(agentSchedulerManagerProvider.get(), eventHandlerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  }

  /**
   * Static entry point that does the same as calling the constructor with the same arguments.
   */
  public static Factory<IAgentEventDataHandler> create(
      LifeCycleManager module,
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider,
      Provider<EventHandler> eventHandlerProvider) {  
    return new LifeCycleManager_GetAgentEventHandlerFactory(module, agentSchedulerManagerProvider, eventHandlerProvider);
  }
}
