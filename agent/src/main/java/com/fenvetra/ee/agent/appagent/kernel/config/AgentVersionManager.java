/*
 * Points the inherited agent binary management at directories under the agent's base install
 * directory and lets the cached version list be cleared.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.util.version.JavaAgentBinaryManager;

import java.io.File;

/**
 * Handles storing and retrieving Agent Binaries (zips)
 *
 */
public class AgentVersionManager extends JavaAgentBinaryManager {

    private static final String AGENT_ZIP_DIR_NAME = "agentZips";

    @Override
    public File getJavaAgentBinariesDir() {
        // A directory already set on the inherited field wins. Otherwise agentZips under the
        // install base is created if needed, but the result is not stored back into the field.
        File returnFile = this.javaBinaryDirectory;
        if (returnFile == null) {
            returnFile = new File(AgentEntryPoint.getBaseInstallDirectory(), AGENT_ZIP_DIR_NAME);
            returnFile.mkdirs();
        }
        return returnFile;
    }

    @Override
    public File getJavaInstallDir() {
        return new File(AgentEntryPoint.getBaseInstallDirectory());
    }

    public void reset() {
        this.agentVersions = null;
    }


}
