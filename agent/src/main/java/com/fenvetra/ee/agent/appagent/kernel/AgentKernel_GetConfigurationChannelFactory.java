/*
 * Adapts AgentKernel's getConfigurationChannel method to Dagger's Factory interface, so the
 * dependency graph can ask for an IConfigurationChannel through get() and receive whatever the
 * kernel module returns.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetConfigurationChannelFactory implements Factory<IConfigurationChannel> {
  private final AgentKernel module;

  /**
   * The assert only runs when the JVM has assertions enabled with -ea; without it a null module is
   * stored here and fails only later, inside get().
   */
  public AgentKernel_GetConfigurationChannelFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IConfigurationChannel get() {  
    // The module is asked again on every call, so any caching is up to AgentKernel; a null result
    // is turned into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.getConfigurationChannel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IConfigurationChannel> create(AgentKernel module) {  
    return new AgentKernel_GetConfigurationChannelFactory(module);
  }
}
