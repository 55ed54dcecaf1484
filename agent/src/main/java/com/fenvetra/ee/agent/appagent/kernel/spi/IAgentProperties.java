package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

/**
 * Properties of the running agent that services read without a reference to the kernel.
 */
public interface IAgentProperties
{
    AccountProfile getAccountProfile();

    void setAccountProfile(AccountProfile newProfile);

    String getAgentVersion();

    /**
     * @return the version the install manager reports
     */
    String getVersion();

    boolean isSunJVM();

    boolean isJavaAgent();

    boolean isDotNet();

    AgentType getAgentType();

    String getAgentRuntimeDir();

    String getAgentInstallDir();

    IAgentInstallManager getInstallManager();

    /**
     * True while the agent is still starting inside premain.
     */
    boolean isInPreMain();

    /**
     * SelfServiceNameResolver reads isInPreMain and skips its main class lookup while it is true.
     */
    void setInPreMain(boolean inPreMain);
}
