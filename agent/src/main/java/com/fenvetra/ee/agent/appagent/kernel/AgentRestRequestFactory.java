package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.JavaAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;

/**
 * Process-wide holder of the agent's controller request factory. The Java agent's factory is
 * used unless another one is installed (for example by a test).
 */
public final class AgentRestRequestFactory {

    /**
     * Volatile so a factory installed on one thread is seen by all callers. The getter never
     * returns null, because null is rejected below.
     */
    private static volatile IAgentRESTRequestFactory agentRESTRequestFactory = new JavaAgentRESTRequestFactory();

    private AgentRestRequestFactory() {
    }

    public static IAgentRESTRequestFactory getAgentRESTRequestFactory() {
        return agentRESTRequestFactory;
    }

    public static void setAgentRESTRequestFactory(IAgentRESTRequestFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("request factory must not be null");
        }
        agentRESTRequestFactory = factory;
    }
}
