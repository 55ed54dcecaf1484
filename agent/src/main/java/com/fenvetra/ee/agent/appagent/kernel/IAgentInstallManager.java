package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * Where the agent is installed and runs: install, base, conf, runtime and log directories, the
 * node directory name and whether the agent could determine what to register as.
 */
public interface IAgentInstallManager
{
    AgentType getAgentType();

    /**
     * Name of the agent used in messages, for example "Java Agent".
     */
    String getAgentDescription();

    String getVersion();

    String getInstallDir();

    String getBaseDir();

    String getConfDirectory();

    String getBaseConfDirectory();

    String getRuntimeConfDirectory();

    String getAgentRuntimeDir();

    void setAgentRuntimeDir(String agentRuntimeDir);

    void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured);

    /**
     * The log directory depends on the node directory name passed in. JavaAgent.setNodeName asks
     * for the one named "unknown" so it can delete it once the real node name is set.
     */
    String getAgentLogDirectory(String nodeDirName);

    String getNodeDirName();

    /**
     * JavaAgent sets this to the node name sanitized into a valid file path, and passes the
     * unsanitized name to setNodeName.
     */
    void setNodeDirName(String nodeDirName);

    boolean isNodeNameSet();

    void setNodeNameSet(boolean nodeNameSet);

    void setNodeName(String nodeName);

    boolean isDataPipelineEnabled();

    void setDataPipelineEnabled(boolean dataPipelineEnabled);

    void resetLoggerToLog4jLogger();

    /**
     * True when the tier or node name could not be determined, so the agent cannot register.
     */
    boolean isUnableToRegister();

    IAgentDirectoryResolver getAgentDirectoryResolver();
}
