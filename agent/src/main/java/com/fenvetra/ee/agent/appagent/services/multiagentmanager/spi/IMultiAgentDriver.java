package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

/**
 * A driver that runs load for one started agent. It is created with a no-argument constructor
 * in a class loader whose parent is the agent's own class loader.
 */
public interface IMultiAgentDriver
{
    /**
     * The runtime directory is where the agent's edited configuration XML is copied.
     */
    void start(String nodeName, IAgentId agentId, String runtimeDirectory);

    void shutdown();
}
