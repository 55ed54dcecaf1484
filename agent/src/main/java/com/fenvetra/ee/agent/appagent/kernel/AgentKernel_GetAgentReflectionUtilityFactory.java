/*
 * Dagger Factory that supplies AgentReflectionUtility by calling getAgentReflectionUtility on the
 * held AgentKernel module. That method builds a new instance on every call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.util.reflect.AgentReflectionUtility;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentReflectionUtilityFactory implements Factory<AgentReflectionUtility> {
  private final AgentKernel module;

  public AgentKernel_GetAgentReflectionUtilityFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public AgentReflectionUtility get() {  
    // Without scoping elsewhere, each get() yields a fresh utility, and a null result throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.getAgentReflectionUtility(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AgentReflectionUtility> create(AgentKernel module) {  
    return new AgentKernel_GetAgentReflectionUtilityFactory(module);
  }
}
