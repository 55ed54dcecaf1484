/*
 * Dagger factory that builds a HeapShortageMonitor by taking one instance from each of four
 * providers and passing them to the monitor's injected constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HeapShortageMonitor_Factory implements Factory<HeapShortageMonitor> {
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IMemoryUsageProvider> memoryUsageProvider;
  private final Provider<DevModeConfig> devModeConfigProvider;
  
  public HeapShortageMonitor_Factory(
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<IMemoryUsageProvider> memoryUsageProvider, 
      Provider<DevModeConfig> devModeConfigProvider) {  
    // These asserts run only when Java assertions are enabled. Otherwise a null provider is stored
    // and fails with a NullPointerException in get().
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert memoryUsageProvider != null;
    this.memoryUsageProvider = memoryUsageProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
  }

  @Override
  public HeapShortageMonitor get() {    
    // Each call creates a new monitor and queries every provider again. Every monitor built here
    // registers itself as a dev-mode observer in its constructor.
    return new HeapShortageMonitor(
        agentSchedulerManagerProvider.get(), 
        configManagerProvider.get(), 
        memoryUsageProvider.get(), 
        devModeConfigProvider.get());
  }

  /**
   * Static entry point equal to calling the constructor, returning the factory through its
   * interface type.
   */
  public static Factory<HeapShortageMonitor> create(
      Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<IMemoryUsageProvider> memoryUsageProvider, 
      Provider<DevModeConfig> devModeConfigProvider) {    
    return new HeapShortageMonitor_Factory(
        agentSchedulerManagerProvider, 
        configManagerProvider, 
        memoryUsageProvider, 
        devModeConfigProvider);
  }
}
