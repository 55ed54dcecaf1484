/*
 * Lets Dagger obtain the IAgentInstallManager from AgentKernel.getInstallManager, handing back the
 * kernel's value on each get() call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetInstallManagerFactory implements Factory<IAgentInstallManager> {
  private final AgentKernel module;

  public AgentKernel_GetInstallManagerFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentInstallManager get() {  
    // No value is held in this factory; each get() asks the module again and rejects a null with a
    // NullPointerException.
    return Preconditions.checkNotNull(module.getInstallManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentInstallManager> create(AgentKernel module) {  
    return new AgentKernel_GetInstallManagerFactory(module);
  }
}
