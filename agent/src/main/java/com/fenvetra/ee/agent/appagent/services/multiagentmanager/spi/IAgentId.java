package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

/**
 * Identity of one agent started by the multi-agent manager, as handed to its driver.
 */
public interface IAgentId
{
    String getAppName();

    String getTierName();

    String getNodeName();

    /**
     * The controller host and port that this agent identity names.
     */
    String getControllerHostName();

    int getControllerPort();
}
