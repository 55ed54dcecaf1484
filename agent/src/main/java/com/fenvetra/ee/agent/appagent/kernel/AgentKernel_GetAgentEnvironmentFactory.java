/*
 * Dagger Factory that supplies IAgentEnvironment by calling getAgentEnvironment on the held
 * AgentKernel module. That method returns JavaAgent.getInstance().
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentEnvironmentFactory implements Factory<IAgentEnvironment> {
  private final AgentKernel module;

  public AgentKernel_GetAgentEnvironmentFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentEnvironment get() {  
    // A null result throws NullPointerException instead of being injected.
    return Preconditions.checkNotNull(
        module.getAgentEnvironment(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentEnvironment> create(AgentKernel module) {  
    return new AgentKernel_GetAgentEnvironmentFactory(module);
  }
}
