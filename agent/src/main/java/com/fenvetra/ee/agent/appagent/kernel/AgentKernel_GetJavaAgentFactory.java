/*
 * Provides the kernel's IJavaAgent to the Dagger graph by forwarding each get() to
 * AgentKernel.getJavaAgent.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetJavaAgentFactory implements Factory<IJavaAgent> {
  private final AgentKernel module;

  public AgentKernel_GetJavaAgentFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IJavaAgent get() {  
    // Every request goes straight to the module; a null IJavaAgent is rejected with a
    // NullPointerException.
    return Preconditions.checkNotNull(module.getJavaAgent(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IJavaAgent> create(AgentKernel module) {  
    return new AgentKernel_GetJavaAgentFactory(module);
  }
}
