/*
 * Dagger Factory that supplies IAgentDelegateManager's interface, IAgentDisableManager, by calling
 * getAgentDisableManager on the held AgentKernel module.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentDisableManagerFactory implements Factory<IAgentDisableManager> {
  private final AgentKernel module;

  public AgentKernel_GetAgentDisableManagerFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentDisableManager get() {  
    // The field is assigned only in start(), so a get() before start() throws NullPointerException
    // here.
    return Preconditions.checkNotNull(
        module.getAgentDisableManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentDisableManager> create(AgentKernel module) {  
    return new AgentKernel_GetAgentDisableManagerFactory(module);
  }
}
