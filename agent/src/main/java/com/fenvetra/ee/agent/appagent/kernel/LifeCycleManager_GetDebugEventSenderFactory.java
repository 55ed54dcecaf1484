/*
 * Dagger Factory that returns LifeCycleManager.getDebugEventSender as an
 * IAgentDebugEventSenderBase on each get, adding no caching of its own.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LifeCycleManager_GetDebugEventSenderFactory implements Factory<IAgentDebugEventSenderBase> {
  private final LifeCycleManager module;

  public LifeCycleManager_GetDebugEventSenderFactory(LifeCycleManager module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentDebugEventSenderBase get() {
    // If the module returns null, checkNotNull throws NullPointerException with this message
    // rather than passing the null on.
    return Preconditions.checkNotNull(
        module.getDebugEventSender(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentDebugEventSenderBase> create(LifeCycleManager module) {  
    return new LifeCycleManager_GetDebugEventSenderFactory(module);
  }
}
