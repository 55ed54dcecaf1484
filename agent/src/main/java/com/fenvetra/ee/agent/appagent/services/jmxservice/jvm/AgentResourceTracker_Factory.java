/*
 * Dagger factory that builds a new AgentResourceTracker each time get is called, pulling one value
 * from each of its six providers in constructor parameter order. Because that constructor
 * schedules a repeating task and registers a thread listener, every get call has those side
 * effects too. How often get runs is therefore up to the component that wraps this factory. The
 * constructor asserts reject null providers only when Java assertions are enabled, and create is
 * the static entry point that wraps the providers.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.management.cpu.CPUUsageProvider;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ThreadMXMBeanProvider;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentResourceTracker_Factory implements Factory<AgentResourceTracker> {
  private final Provider<AgentKernel> agentKernelProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<ThreadMXMBeanProvider> mxmBeanProvider;
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  private final Provider<IMemoryUsageProvider> memoryUsageProvider;
  private final Provider<CPUUsageProvider> cpuUsageProvider;
  
  public AgentResourceTracker_Factory(Provider<AgentKernel> agentKernelProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<ThreadMXMBeanProvider> mxmBeanProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<IMemoryUsageProvider> memoryUsageProvider, Provider<CPUUsageProvider> cpuUsageProvider) {  
    assert agentKernelProvider != null;
    this.agentKernelProvider = agentKernelProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert mxmBeanProvider != null;
    this.mxmBeanProvider = mxmBeanProvider;
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
    assert memoryUsageProvider != null;
    this.memoryUsageProvider = memoryUsageProvider;
    assert cpuUsageProvider != null;
    this.cpuUsageProvider = cpuUsageProvider;
  }

  @Override
  public AgentResourceTracker get() {  
    // Each provider is queried again on every call, so the tracker receives whatever instances the
    // providers return at that moment.
    return new AgentResourceTracker(agentKernelProvider.get(), schedulerManagerProvider.get(), mxmBeanProvider.get(), jmxServiceConfigProvider.get(), memoryUsageProvider.get(), cpuUsageProvider.get());  }

  public static Factory<AgentResourceTracker> create(Provider<AgentKernel> agentKernelProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<ThreadMXMBeanProvider> mxmBeanProvider, Provider<JMXServiceConfig> jmxServiceConfigProvider, Provider<IMemoryUsageProvider> memoryUsageProvider, Provider<CPUUsageProvider> cpuUsageProvider) {  
    return new AgentResourceTracker_Factory(agentKernelProvider, schedulerManagerProvider, mxmBeanProvider, jmxServiceConfigProvider, memoryUsageProvider, cpuUsageProvider);
  }
}
