/*
 * Contract of the multi-agent manager service: it covers the enabled flag and agent count,
 * starting an agent from properties or from explicit identity values, deleting and listing agents,
 * and the settings applied to started agents: driver class path, replacement config XML file,
 * custom service directory source, config XML substitution and XML editors.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.Service;

import java.util.Properties;

/**
 * The multi-agent manager service: starts extra agents in this JVM, each with its own identity and
 * runtime directory, and manages them.
 */
public interface IMultiAgentManager extends Service
{
    int getNumberOfAgents();

    void setNumberOfAgents(int numAgents);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String deleteAgent(String agentKeyString);

    String getAgentNames();

    String getDriverClassPath();

    void setDriverClassPath(String newClassPath);

    String startCustomAgent(Properties startProps);

    String startCustomAgent(String tierName, String nodeName, String appName, String controllerHostName, int controllerPortNumber);

    void setReplaceAgentConfigXMLFile(String fileName);

    String getReplaceAgentConfigXMLFile();

    void setCustomServiceDirectorySource(String customServiceDirectorySource);

    String getCustomServiceDirectorySource();

    void setAgentConfigXMLFileSubstitution(String agentXMLSubstitutionString);

    String getAgentConfigXMLFileSubstitution();

    /**
     * Registered editors see each config XML line as it is copied into an agent's runtime
     * directory, and the line each returns is written.
     */
    void registerAgentXMLEditor(IAgentXMLEditor newEditor);

    void deregisterAgentXMLEditor(IAgentXMLEditor editor);
}
