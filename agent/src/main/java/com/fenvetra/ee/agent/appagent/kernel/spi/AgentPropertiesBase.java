package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Holds the agent's properties object, set once by the agent's implementation when it loads, so
 * code that cannot reach the kernel can read them.
 */
public abstract class AgentPropertiesBase
{
    /**
     * Null until setIAgentProperties runs; volatile so a set on one thread is seen by readers on
     * others.
     */
    private static volatile IAgentProperties agentProperties;

    protected static void setIAgentProperties(IAgentProperties properties)
    {
        agentProperties = properties;
    }

    public static IAgentProperties getIAgentProperties()
    {
        return agentProperties;
    }
}
