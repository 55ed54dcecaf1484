package com.fenvetra.ee.agent.resolver;

/**
 * Finds the names the agent registers under.
 */
public interface IAgentRegistrationInfoResolver
{
    /**
     * Resolves the names; the other methods report the outcome.
     */
    void run();

    boolean resolutionSucceeded();

    AgentRegistrationInfo getAgentRegistrationInfo();
}
