/*
 * Dagger Factory that supplies IAgentRESTRequestFactory by calling getAgentRESTRequestFactory on
 * the held AgentKernel module. That method asks AgentRestRequestFactory on every call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AgentKernel_GetAgentRESTRequestFactoryFactory implements Factory<IAgentRESTRequestFactory> {
  private final AgentKernel module;

  public AgentKernel_GetAgentRESTRequestFactoryFactory(AgentKernel module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public IAgentRESTRequestFactory get() {  
    // Each get() delegates again, and a null result throws NullPointerException.
    return Preconditions.checkNotNull(
        module.getAgentRESTRequestFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IAgentRESTRequestFactory> create(AgentKernel module) {  
    return new AgentKernel_GetAgentRESTRequestFactoryFactory(module);
  }
}
