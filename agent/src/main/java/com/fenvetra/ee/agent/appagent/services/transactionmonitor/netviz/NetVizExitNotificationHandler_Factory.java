/*
 * Implements Dagger's Factory for NetVizExitNotificationHandler and holds one provider per
 * constructor argument: scheduler manager, socket-event utility, exit registry and socket event
 * manager. get() asks every provider for a value in constructor order and builds a new handler
 * from them. create only wraps the providers in a new factory. This class caches nothing, so
 * whether repeated get() calls share one handler depends on how this factory is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetVizExitNotificationHandler_Factory implements Factory<NetVizExitNotificationHandler> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<NetVizSocketEventUtility> utilityProvider;
  /**
   * Typed as the concrete NetVizExitInfoRegistry to match the handler constructor's parameter,
   * rather than the INetVizExitRegistry interface the handler stores it as.
   */
  private final Provider<NetVizExitInfoRegistry> registryProvider;
  private final Provider<SocketEventManager> socketEventManagerProvider;

  public NetVizExitNotificationHandler_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<NetVizSocketEventUtility> utilityProvider, Provider<NetVizExitInfoRegistry> registryProvider, Provider<SocketEventManager> socketEventManagerProvider) {  

    // These null checks run only when assertions are enabled.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert utilityProvider != null;
    this.utilityProvider = utilityProvider;
    assert registryProvider != null;
    this.registryProvider = registryProvider;
    assert socketEventManagerProvider != null;
    this.socketEventManagerProvider = socketEventManagerProvider;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public NetVizExitNotificationHandler get() {  
    return new NetVizExitNotificationHandler(schedulerManagerProvider.get(), utilityProvider.get(), registryProvider.get(), socketEventManagerProvider.get());
  }

  public static Factory<NetVizExitNotificationHandler> create(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<NetVizSocketEventUtility> utilityProvider, Provider<NetVizExitInfoRegistry> registryProvider, Provider<SocketEventManager> socketEventManagerProvider) {  
    return new NetVizExitNotificationHandler_Factory(schedulerManagerProvider, utilityProvider, registryProvider, socketEventManagerProvider);
  }
}
