/*
 * Fills in an AgentInstallManager during its construction: it resolves registration info from up
 * to three controller-info.xml locations, then uses the result to set the runtime directory, the
 * node directory name and the data-pipeline flag. setupJavaSpecificInfo fixes the order: auto node
 * prefix, resolution, runtime directory, node directory, pipeline flag. All state goes back into
 * the manager through its setters, and the register-failure flag is returned for the manager to
 * keep.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.resolver.ISelfServiceNameProvider;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.SysOutLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class AgentInstallManagerHelper {
    private AgentInstallManagerHelper() {

    }

    /**
     * Logs to the console, since this logger is created before a log4j logger is available.
     */
    public static SysOutLogger getAgentInstallManagerLogger() {
    	return new SysOutLogger("AgentInstallManager", Console.out());
    }

    private static FullAgentRegistrationInfoResolver runResolver(AgentInstallManager agentInstallManager,
                                                                 ISelfServiceNameProvider selfServiceNameProvider,
                                                                 String baseDir) {

        // Three candidates: the resolved install conf directory, the base conf directory and a
        // global one, which may be null.
        String controllerConfigFile =  agentInstallManager.getConfDirectory() + File.separator + "controller-info.xml";
        String globalControllerConfigFile = agentInstallManager.getBaseConfDirectory() + File.separator + "controller-info.xml";
        String adGlobalControllerConfigFile = getAdGlobalControllerConfigFileName(baseDir);
        FullAgentRegistrationInfoResolver resolver =
                new FullAgentRegistrationInfoResolver(AgentInstallManager.logger, selfServiceNameProvider,
                                                      controllerConfigFile, globalControllerConfigFile,
                                                      adGlobalControllerConfigFile);
        // The resolver is run here so that callers can read its registration info and flags
        // straight away.
        resolver.run();
        return resolver;
    }

    public static String getAdGlobalControllerConfigFileName(String baseDir) {
        String adGlobalControllerConfigFile;
        // special env/sys properties for the location of the global config dir
        String globalConfigDir = SystemUtils.getenv("APPDYNAMICS_GLOBAL_CONFIG_DIR");
        // The environment variable takes precedence; the system property is read only when it is
        // absent.
        if (globalConfigDir == null) {
            globalConfigDir = SystemUtils.getProperty("appdynamics.global.config.dir");
        }

        if (globalConfigDir != null) {
            // use the predefined dir
            adGlobalControllerConfigFile = globalConfigDir + File.separator + "controller-info.xml";
        } else {
            // super conf dir is 2 directories up from the base dir.
            adGlobalControllerConfigFile = null;
            // For example, base dir /opt/x/ver/agent gives /opt/x/conf/controller-info.xml; a
            // relative path with fewer than two parent parts, such as "agent", has no second
            // parent, and null is returned.
            File baseDirectoryParent = new File(baseDir).getParentFile(); // 1st parent
            if (baseDirectoryParent != null) {
                baseDirectoryParent = baseDirectoryParent.getParentFile(); // 2nd parent contains the conf dir
                if (baseDirectoryParent != null) {
                    // adGlobalControllerConfigFile expected to be in the parent conf dir
                    adGlobalControllerConfigFile =
                            baseDirectoryParent.getAbsolutePath() + File.separator + "conf" + File.separator + "controller-info.xml";
                }
            }
        }
        return adGlobalControllerConfigFile;
    }

    protected static void initAgentRuntimeDir(AgentInstallManager agentInstallManager,
                                              AgentRegistrationInfo registrationInfo, String installDir)
    {
        // Falls back to the install directory when registration info names no runtime directory.
        agentInstallManager.setAgentRuntimeDir(registrationInfo.getAgentRuntimeDir() != null ?
                                                   registrationInfo.getAgentRuntimeDir() : installDir);

        File agentRuntimeDirFile = new File(agentInstallManager.getAgentRuntimeDir());
        if (!agentRuntimeDirFile.exists())
        {
            // A failure here throws out of the AgentInstallManager constructor, so no manager is
            // built without a runtime directory.
            if (!agentRuntimeDirFile.mkdirs())
            {
                throw new IllegalArgumentException("Failed to create agent runtime directory " +
                                                       agentRuntimeDirFile.getPath());
            }
        }

        try
        {
            agentInstallManager.setAgentRuntimeDir(agentRuntimeDirFile.getCanonicalPath());
            // Reached only if canonicalisation succeeds; on IOException the flag stays unset and
            // the non-canonical path is kept.
            agentInstallManager.setAgentRuntimeDirConfigured(registrationInfo.getAgentRuntimeDir() != null);
        }
        catch (IOException ioe)
        {
            AgentInstallManager.logger.warn("Failed to get canonical path for " + agentRuntimeDirFile);
            // keep the non-canonical path
        }
        AgentInstallManager.logger.info("Agent runtime directory set to [" + agentInstallManager.getAgentRuntimeDir() + "]");
    }

    /**
     * Set the nodeDirName. path separators etc. get replaced
     */
    static void initNodeDir(AgentInstallManager agentInstallManager, String nodeName)
    {
        // With no node name, the sanitised local host name is used instead, or an empty string if
        // the host cannot be resolved.
        if (StringOperations.isEmpty(nodeName))
        {
            try
            {
                String hostName = InetAddress.getLocalHost().getHostName();
                agentInstallManager.setNodeDirName(FileUtil.sanitizeToValidFilePath(hostName));
            }
            catch (UnknownHostException e)
            {
                AgentInstallManager.logger.warn("Error in getting host name " + e.getMessage() + ". Logs directory name is set to empty string.");
                agentInstallManager.setNodeDirName("");
            }
        }
        else
        {
            agentInstallManager.setNodeDirName(FileUtil.sanitizeToValidFilePath(nodeName));
        }

        // Reflects the name passed in, not the stored directory name, so a host-name fallback
        // still leaves the flag false.
        agentInstallManager.setNodeNameSet(!StringOperations.isEmpty(nodeName));
        AgentInstallManager.logger.info("Agent node directory set to [" + agentInstallManager.getNodeDirName() + "]");
    }

    /**
     * If a node prefix property is given, sets the node name to that prefix followed by a random UUID.
     */
    private static void setAutoNodePrefixProperty() {
        // When the prefix property is present, the node name property becomes prefix, underscore
        // and a random UUID, replacing any value set before.
        String autoNodePrefix = System.getProperty("appdynamics.agent.auto.node.prefix");
        if (autoNodePrefix != null) {
            System.setProperty("appdynamics.agent.nodeName", autoNodePrefix + "_" + UUID.randomUUID().toString());
        }
    }

    static AgentType getAppAgentType() {
        return AgentType.APP_AGENT;
    }

    static boolean setupJavaSpecificInfo(AgentInstallManager agentInstallManager, String installDir,
                                      ISelfServiceNameProvider selfServiceNameProvider,
                                      String baseDir) {
        // Runs before the resolver is built, so anything read during resolution sees the generated
        // node name.
        setAutoNodePrefixProperty();

        FullAgentRegistrationInfoResolver resolver = runResolver(agentInstallManager, selfServiceNameProvider, baseDir);
        // Captured here and returned, so the constructor can store it in the static field.
        boolean unableToRegister = resolver.isUnableToRegister();

        AgentRegistrationInfo registrationInfo = resolver.getAgentRegistrationInfo();

        initAgentRuntimeDir(agentInstallManager, registrationInfo, installDir);
        // Needs to follow the runtime directory step; an IllegalArgumentException from that step
        // means the node directory is never set.
        initNodeDir(agentInstallManager, registrationInfo.getApplicationComponentNodeName());
        agentInstallManager.setDataPipelineEnabled(resolver.isDataPipelineEnabled());

        return unableToRegister;
    }

}
