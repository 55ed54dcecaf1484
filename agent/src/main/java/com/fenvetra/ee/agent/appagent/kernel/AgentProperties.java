/*
 * Holds agent-wide properties in one process-wide instance and answers queries about agent type,
 * directories and version. Values come from three places: fields set directly here (version,
 * account profile), a JavaAgentProperties object for JVM flags, and an IAgentInstallManager that
 * must be set before the type, directory and getVersion queries are used.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentPropertiesBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

public class AgentProperties extends AgentPropertiesBase
        implements IAgentProperties
{
    /**
     * Created during class initialization, before the static block below runs, so the instance
     * passed to setIAgentProperties is never null.
     */
    private static final AgentProperties INSTANCE = new AgentProperties();
    private final JavaAgentProperties javaAgentProperties;
    private IAgentInstallManager installManager;
    private String version;
    private AccountProfile accountProfile;

    public AccountProfile getAccountProfile()
    {
        return this.accountProfile;
    }

    /**
     * The constructor is public, but only the INSTANCE created at class load is registered through
     * setIAgentProperties; other instances are not.
     */
    public AgentProperties()
    {
        this.javaAgentProperties = new JavaAgentProperties();
    }

    /**
     * Registers the singleton with the base class as soon as AgentProperties is loaded, so lookups
     * made through the base class see this instance.
     */
    static
    {
        setIAgentProperties(INSTANCE);
    }

    public static final AgentProperties getInstance()
    {
        return INSTANCE;
    }

    public void setAccountProfile(AccountProfile newProfile)
    {
        this.accountProfile = newProfile;
    }

    /**
     * Returns the version stored through setVersion, which can differ from getVersion, since that
     * one asks the install manager.
     */
    public String getAgentVersion()
    {
        return this.version;
    }

    /**
     * Package-private, so only code in this package can record the version that getAgentVersion
     * returns.
     */
    void setVersion(String version)
    {
        this.version = version;
    }

    public boolean isSunJVM()
    {
        return this.javaAgentProperties.isSunJVM();
    }

    void setSunJVM(boolean sunJVM)
    {
        this.javaAgentProperties.setSunJVM(sunJVM);
    }

    /**
     * Like the other queries that read installManager, this throws a NullPointerException if
     * setInstallManager has not been called yet.
     */
    public boolean isJavaAgent()
    {
        return this.installManager.getAgentType() == AgentType.APP_AGENT;
    }

    public AgentType getAgentType()
    {
        return this.installManager.getAgentType();
    }

    public boolean isDotNet()
    {
        return this.installManager.getAgentType() == AgentType.DOT_NET_APP_AGENT;
    }

    public String getAgentRuntimeDir()
    {
        return this.installManager.getAgentRuntimeDir();
    }

    public String getAgentInstallDir()
    {
        return this.installManager.getInstallDir();
    }

    public IAgentInstallManager getInstallManager()
    {
        return this.installManager;
    }

    /**
     * The premain flag lives in JavaAgentProperties; this class only forwards reads and writes to
     * it.
     */
    public boolean isInPreMain()
    {
        return this.javaAgentProperties.isInPremain();
    }

    public void setInPreMain(boolean inPreMain)
    {
        this.javaAgentProperties.setInPremain(inPreMain);
    }

    public void setInstallManager(IAgentInstallManager installManager) {
        this.installManager = installManager;
    }

    /**
     * Reads the version from the install manager each time, in contrast to getAgentVersion, which
     * returns the locally stored field.
     */
    public String getVersion()
    {
        return this.installManager.getVersion();
    }
}
