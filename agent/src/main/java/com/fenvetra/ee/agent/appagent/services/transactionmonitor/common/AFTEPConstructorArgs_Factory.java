/*
 * Dagger factory that builds AFTEPConstructorArgs from six providers. It is made through the
 * constructor or the static create helper, and each get call pulls one value from every provider
 * and constructs a new instance from them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AFTEPConstructorArgs_Factory implements Factory<AFTEPConstructorArgs> 
{
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<TransientBTDiscoveryOperationsHandler> transientManagerProvider;
  private final Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<SocketEventManager> socketEventManagerProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public AFTEPConstructorArgs_Factory(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<TransientBTDiscoveryOperationsHandler> transientManagerProvider,
      Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<SocketEventManager> socketEventManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) 
  {  
    // The asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails only when get dereferences it.
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert transientManagerProvider != null;
    this.transientManagerProvider = transientManagerProvider;
    assert netVizExitNotificationHandlerProvider != null;
    this.netVizExitNotificationHandlerProvider = netVizExitNotificationHandlerProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert socketEventManagerProvider != null;
    this.socketEventManagerProvider = socketEventManagerProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public AFTEPConstructorArgs get() 
  {  
    // Provider values are fetched in the order of the constructor's parameters, since Java
    // evaluates arguments left to right, and the monitoring service is resolved to its monitor
    // inside that constructor.
    return new AFTEPConstructorArgs(
        tmsProvider.get(),
        transientManagerProvider.get(),
        netVizExitNotificationHandlerProvider.get(),
        threadLocalManagerProvider.get(),
        socketEventManagerProvider.get(),
        traceContextConfigurationProvider.get());
  }

  /**
   * Equivalent to calling the constructor directly, typed as the Factory interface so callers
   * depend only on that interface.
   */
  public static Factory<AFTEPConstructorArgs> create(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<TransientBTDiscoveryOperationsHandler> transientManagerProvider,
      Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<SocketEventManager> socketEventManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) 
  {  
    return new AFTEPConstructorArgs_Factory(
        tmsProvider,
        transientManagerProvider,
        netVizExitNotificationHandlerProvider,
        threadLocalManagerProvider,
        socketEventManagerProvider,
        traceContextConfigurationProvider);
  }
}
