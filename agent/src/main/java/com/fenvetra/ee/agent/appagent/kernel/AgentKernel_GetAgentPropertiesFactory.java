/*
 * Dagger Factory that supplies IAgentProperties by calling getAgentProperties on the held
 * AgentKernel module. That method returns the properties given to the kernel constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentPropertiesFactory implements Factory<IAgentProperties> {
  private final AgentKernel module;

  public AgentKernel_GetAgentPropertiesFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentProperties get() {  
    // A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.getAgentProperties(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentProperties> create(AgentKernel module) {  
    return new AgentKernel_GetAgentPropertiesFactory(module);
  }
}
