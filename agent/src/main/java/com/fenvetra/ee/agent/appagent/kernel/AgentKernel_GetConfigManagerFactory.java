/*
 * Dagger Factory that supplies IConfigManager by calling getConfigManager on the held AgentKernel
 * module.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetConfigManagerFactory implements Factory<IConfigManager> {
  private final AgentKernel module;

  public AgentKernel_GetConfigManagerFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IConfigManager get() {  
    // configManager is set only in start(), so a get() before then throws NullPointerException.
    return Preconditions.checkNotNull(
        module.getConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IConfigManager> create(AgentKernel module) {  
    return new AgentKernel_GetConfigManagerFactory(module);
  }
}
