/*
 * Lets the AgentKernel module offer itself, through getKernel, as an injectable AgentKernel
 * dependency.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetKernelFactory implements Factory<AgentKernel> {
  private final AgentKernel module;

  public AgentKernel_GetKernelFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public AgentKernel get() {  
    // Whatever getKernel returns is handed out, checked only for null, which raises a
    // NullPointerException with this message.
    return Preconditions.checkNotNull(module.getKernel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AgentKernel> create(AgentKernel module) {  
    return new AgentKernel_GetKernelFactory(module);
  }
}
