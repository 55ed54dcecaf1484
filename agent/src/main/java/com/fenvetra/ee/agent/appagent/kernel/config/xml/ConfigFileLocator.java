/*
 * Builds paths to the agent's configuration files from the directories reported by the install
 * manager. The resolvers for app agent, resource and OpenTelemetry config prefer the conf
 * directory and fall back to the base conf directory.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentInstallManagerHelper;
import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

import java.io.File;

public class ConfigFileLocator {

    private final IAgentInstallManager mgr;

    public ConfigFileLocator(IAgentInstallManager manager) {
        mgr = manager;
    }

    /**
     * Builds the path only; whether the file exists is not checked.
     */
    public String getControllerConfigFile() {
        return mgr.getConfDirectory() + File.separator + "controller-info.xml";
    }
    public String getGlobalControllerConfigFile() {
        return mgr.getBaseConfDirectory() + File.separator + "controller-info.xml";
    }

    /**
     * The path comes from the install base directory through AgentInstallManagerHelper.
     */
    public String getADGlobalControllerConfigFile() {
        String adGlobalControllerConfigFile = AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(mgr.getBaseDir());
        return adGlobalControllerConfigFile;
    }

    public File getAppAgentConfigFileToUse() {
        return getConfigFileUtility("app-agent-config.xml");
    }

    public File getResourceConfigFileToUse() {
        return getConfigFileUtility("resource-config.xml");
    }

    public File getOpenTelemetryConfigFileToUse() {
        return getConfigFileUtility("open-telemetry.yml");
    }

    /**
     * Only the conf-directory file is checked. The fallback is returned even when it does not
     * exist, so callers must still check existence.
     */
    private File getConfigFileUtility(String configFile) {
        File returnFile = new File(mgr.getConfDirectory() + File.separator + configFile);
        if(!returnFile.exists()) {
            returnFile = new File(mgr.getBaseConfDirectory() + File.separator + configFile);
        }
        return returnFile;
    }
}
