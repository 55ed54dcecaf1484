/*
 * Dagger Factory that supplies IAgentDelegate by calling getAgentDelegate on the held AgentKernel
 * module. That method reads AgentDelegateFactory each time.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentDelegateFactory implements Factory<IAgentDelegate> {
  private final AgentKernel module;

  public AgentKernel_GetAgentDelegateFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentDelegate get() {  
    // Each get() calls the module again, and a null result throws NullPointerException.
    return Preconditions.checkNotNull(
        module.getAgentDelegate(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentDelegate> create(AgentKernel module) {  
    return new AgentKernel_GetAgentDelegateFactory(module);
  }
}
