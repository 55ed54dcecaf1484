package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

/**
 * Rewrites the agent configuration XML of a started agent, one line at a time, while it is
 * copied into the agent's own runtime directory.
 */
public interface IAgentXMLEditor
{
    /**
     * Returns the line to write in place of the original line.
     */
    String editXMLLine(String originalLine);
}
