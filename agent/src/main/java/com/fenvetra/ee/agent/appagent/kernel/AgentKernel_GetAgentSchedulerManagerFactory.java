/*
 * Dagger Factory that supplies IAgentSchedulerManager by calling getAgentSchedulerManager on the
 * held AgentKernel module. That method returns the manager created in the kernel constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentSchedulerManagerFactory implements Factory<IAgentSchedulerManager> {
  private final AgentKernel module;

  public AgentKernel_GetAgentSchedulerManagerFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentSchedulerManager get() {  
    // A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getAgentSchedulerManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentSchedulerManager> create(AgentKernel module) {  
    return new AgentKernel_GetAgentSchedulerManagerFactory(module);
  }
}
