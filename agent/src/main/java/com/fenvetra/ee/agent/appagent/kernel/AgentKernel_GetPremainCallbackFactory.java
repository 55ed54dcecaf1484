/*
 * Forwards requests for a PremainCallback to AgentKernel.getPremainCallback, so the Dagger graph
 * hands out the kernel's callback.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetPremainCallbackFactory implements Factory<PremainCallback> {
  private final AgentKernel module;

  public AgentKernel_GetPremainCallbackFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public PremainCallback get() {  
    // The kernel is asked on each call, and a null result is rejected with a NullPointerException.
    return Preconditions.checkNotNull(module.getPremainCallback(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<PremainCallback> create(AgentKernel module) {  
    return new AgentKernel_GetPremainCallbackFactory(module);
  }
}
