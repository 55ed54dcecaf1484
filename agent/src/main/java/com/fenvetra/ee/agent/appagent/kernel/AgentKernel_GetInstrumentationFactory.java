/*
 * Supplies the kernel's java.lang.instrument Instrumentation to the Dagger graph by forwarding
 * get() to AgentKernel.getInstrumentation.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.lang.instrument.Instrumentation;

public final class AgentKernel_GetInstrumentationFactory implements Factory<Instrumentation> {
  private final AgentKernel module;

  public AgentKernel_GetInstrumentationFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Instrumentation get() {  
    // Because the provides method is not marked @Nullable, a kernel that has no Instrumentation
    // makes this call throw a NullPointerException instead of returning null.
    return Preconditions.checkNotNull(module.getInstrumentation(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Instrumentation> create(AgentKernel module) {  
    return new AgentKernel_GetInstrumentationFactory(module);
  }
}
