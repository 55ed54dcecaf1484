/*
 * Bridges AgentKernel.getJava9Module into a Dagger Factory, so classes that depend on Java9Module
 * receive the kernel's instance.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.Java9Module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetJava9ModuleFactory implements Factory<Java9Module> {
  private final AgentKernel module;

  public AgentKernel_GetJava9ModuleFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Java9Module get() {  
    // The module is consulted on every get(), and a null answer becomes a NullPointerException
    // with this message.
    return Preconditions.checkNotNull(module.getJava9Module(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Java9Module> create(AgentKernel module) {  
    return new AgentKernel_GetJava9ModuleFactory(module);
  }
}
