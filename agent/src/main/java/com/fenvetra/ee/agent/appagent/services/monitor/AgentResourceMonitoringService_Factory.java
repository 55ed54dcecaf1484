/*
 * Dagger factory that builds a new AgentResourceMonitoringService on every get call, pulling the
 * monitor from the held provider at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.monitor;

import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.HeapShortageMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentResourceMonitoringService_Factory implements Factory<AgentResourceMonitoringService>
{
  private final Provider<HeapShortageMonitor> heapShortageMonitorProvider;
  
  public AgentResourceMonitoringService_Factory(Provider<HeapShortageMonitor> heapShortageMonitorProvider)
  {
    // This check runs only when assertions are enabled; otherwise a null provider fails later,
    // inside get.
    assert (heapShortageMonitorProvider != null);
    this.heapShortageMonitorProvider = heapShortageMonitorProvider;
  }
  
  @Override
  public AgentResourceMonitoringService get()
  {
    return new AgentResourceMonitoringService(this.heapShortageMonitorProvider.get());
  }
  
  /**
   * Static entry point that wraps the provider without calling it.
   */
  public static Factory<AgentResourceMonitoringService> create(Provider<HeapShortageMonitor> heapShortageMonitorProvider)
  {
    return new AgentResourceMonitoringService_Factory(heapShortageMonitorProvider);
  }
}
