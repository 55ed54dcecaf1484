/*
 * Dagger Factory that supplies IAgentDelegateBase by calling getAgentDelegateBase on the
 * AgentKernel module it holds. Each get() calls that method again.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentDelegateBaseFactory implements Factory<IAgentDelegateBase> {
  private final AgentKernel module;

  public AgentKernel_GetAgentDelegateBaseFactory(AgentKernel module) {  
    // Only checked when assertions are enabled with -ea.
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentDelegateBase get() {  
    // A null result becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        module.getAgentDelegateBase(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentDelegateBase> create(AgentKernel module) {  
    return new AgentKernel_GetAgentDelegateBaseFactory(module);
  }
}
