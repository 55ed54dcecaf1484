/*
 * Works out and holds the directories, node name and registration flags of a Java agent install.
 * The constructor fixes the base, install and conf directories first, then hands itself to
 * AgentInstallManagerHelper.setupJavaSpecificInfo, which runs registration resolution and calls
 * back into the setters to fill in the runtime directory, node directory name and data-pipeline
 * flag. Only after that callback does the constructor pick the runtime conf directory, since the
 * choice depends on a flag the helper sets. Later callers read the results through the
 * IAgentInstallManager getters.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentDirectoryResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

/**
 * The properties of the ADJavaAgent that are derived from java specific properties
 */
public class AgentInstallManager implements IAgentInstallManager
{
    /**
     * Shared with AgentInstallManagerHelper, which logs through it; it starts as a console logger
     * and is swapped for a log4j logger by resetLoggerToLog4jLogger.
     */
    protected static ILogger logger = AgentInstallManagerHelper.getAgentInstallManagerLogger();

    private final AgentType agentType;

    /**
     * Base directory of the agent; its "conf" subdirectory holds the base configuration
     */
    private final String baseDir;

    /**
     * Directory of the agent installation; also the default runtime directory
     */
    private final String installDir;

    /**
     * Node name used for naming various files in "logs" directory
     */
    private String nodeDirName;

    /**
     * Agent's runtime dir; must be writable by the agent user
     */
    private String agentRuntimeDir;

    // we need this switch since nodeDirName is always set: it falls back to the machine name if there is no
    // node name
    private boolean nodeNameSet;

    /**
     * Agent version
     */
    private String agentVersion;

    /**
     * Used both for the conf directory at construction and for redirecting the logs directory in
     * getAgentLogDirectory.
     */
    private final AgentDirectoryResolver directoryResolver;

    private boolean dataPipelineEnabled;

    /**
     * The install conf directory as returned by the directory resolver, which may differ from
     * installDir plus "conf".
     */
    private final String confDirectory;

    /**
     * Always baseDir plus "conf", with no resolver applied.
     */
    private final String baseConfDirectory;

    /**
     * Runtime directory plus "conf" when the runtime directory came from registration info,
     * otherwise the same as confDirectory.
     */
    private final String agentRuntimeConfDirectory;

    /**
     * Set by the helper only after the runtime directory from registration info is canonicalised,
     * so it is false when that step fails or when installDir is used.
     */
    private boolean agentRuntimeDirConfigured;

    /**
     * Static, so every construction overwrites the value that all instances return from
     * isUnableToRegister.
     */
    private static boolean unableToRegister;

    public AgentInstallManager(String version, String installDir, AgentType agentType,
                               ISelfServiceNameProvider selfServiceNameResolver,
                               AgentDirectoryResolver directoryResolver, String baseDir)
    {
        this.agentVersion = version;
        this.installDir = installDir;
        this.agentType = agentType;
        this.baseDir = baseDir;
        this.baseConfDirectory = baseDir + File.separator + "conf";
        // Both conf directories must be set before the helper call, because the helper reads them
        // to build the controller config file paths.
        this.confDirectory = directoryResolver.getConfDir(installDir + File.separator + "conf");
        this.directoryResolver = directoryResolver;
        // Passes this half-built object to the helper, which fills in the runtime directory, node
        // directory name, node-name flag and data-pipeline flag through the setters.
        unableToRegister = AgentInstallManagerHelper.setupJavaSpecificInfo(
                this, installDir, selfServiceNameResolver, baseDir);
        // Must come after the helper call, which is what sets agentRuntimeDirConfigured and
        // agentRuntimeDir.
        this.agentRuntimeConfDirectory = agentRuntimeDirConfigured ? agentRuntimeDir + File.separator + "conf" :
                this.confDirectory;

        Console.out().println("Agent runtime conf directory set to " + this.agentRuntimeConfDirectory );
        logger.info("Agent runtime conf directory set to " + this.agentRuntimeConfDirectory );
    }

    @Override
    public AgentType getAgentType()
    {
        return this.agentType;
    }

    public String getAgentDescription()
    {
        return AgentDelegateFactory.getAgentDelegate().getAgentDescription();
    }

    public void setNodeDirName(String nodeDirName)
    {
        this.nodeDirName = nodeDirName;
    }

    @Override
    public String getNodeDirName()
    {
        return this.nodeDirName;
    }

    public void setAgentRuntimeDir(String agentRuntimeDir)
    {
        this.agentRuntimeDir = agentRuntimeDir;
    }

    @Override
    public String getAgentRuntimeDir()
    {
        return this.agentRuntimeDir;
    }

    @Override
    public String getInstallDir()
    {
        return this.installDir;
    }

    @Override
    public String getBaseDir()
    {
        return this.baseDir;
    }

    @Override
    public String getBaseConfDirectory() {
        return baseConfDirectory;
    }

    @Override
    public String getConfDirectory()
    {
        return confDirectory;
    }

    @Override
    public boolean isDataPipelineEnabled()
    {
        return dataPipelineEnabled;
    }

    public void setDataPipelineEnabled(boolean dataPipelineEnabled)
    {
        this.dataPipelineEnabled = dataPipelineEnabled;
    }


    @Override
    public String getAgentLogDirectory(String nodeDirName)
    {
        // For example, runtime dir /opt/agent and node name node1 give /opt/agent/logs, then
        // whatever the resolver returns, then /opt/agent/logs/node1 unless that already ends with
        // node1; an empty node name matches endsWith, so nothing is appended.
        String logsDirectory = this.agentRuntimeDir + File.separator + "logs";
        logsDirectory = directoryResolver.getLogDir(logsDirectory);
        if (!logsDirectory.endsWith(nodeDirName))
        {
            logsDirectory = logsDirectory + File.separator + nodeDirName;
        }

        return logsDirectory;
    }

    public void setNodeNameSet(boolean nodeNameSet)
    {
        this.nodeNameSet = nodeNameSet;
    }

    @Override
    public boolean isNodeNameSet()
    {
        return this.nodeNameSet;
    }

    @Override
    public void setNodeName(String nodeName)
    {
        // Delegates to the helper so the name is sanitised and the host-name fallback and
        // nodeNameSet flag are applied the same way as at construction.
        AgentInstallManagerHelper.initNodeDir(this, nodeName);
    }

    @Override
    public String getVersion() {
        return agentVersion;
    }

    @Override
    public synchronized void resetLoggerToLog4jLogger() {
        logger = ADLoggerFactory.getLogger("com.fenvetra.AgentInstallManager");
    }

    @Override
    public boolean isUnableToRegister() {
        return unableToRegister;
    }

    @Override
    public IAgentDirectoryResolver getAgentDirectoryResolver() {
        return this.directoryResolver;
    }

    @Override
    public void setAgentRuntimeDirConfigured(boolean agentRuntimeDirConfigured) {
        this.agentRuntimeDirConfigured = agentRuntimeDirConfigured;
    }

    @Override
    public String getRuntimeConfDirectory() {
        return agentRuntimeConfDirectory;
    }
}
