package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.controller.api.constants.AgentType;

/**
 * The names and options the agent registers with the controller under.
 */
public class AgentRegistrationInfo
{
    /**
     * Each name is volatile on its own, but reading all three is not atomic. A reader can see one
     * name updated and another not yet.
     */
    private volatile String applicationName;
    private volatile String applicationComponentName;
    private volatile String applicationComponentNodeName;
    private final boolean autoResolution;
    private final boolean ephemeralNode;
    /**
     * Unlike the names, these three fields are not volatile. A write from another thread needs its
     * own ordering to be seen.
     */
    private String agentRuntimeDir;
    private boolean forceAgentRegistrationConfig;
    private boolean componentNameGenerated;
    private volatile ISelfServiceNameProvider selfServiceNameProvider;

    /**
     * @param autoResolution true when the controller is to resolve names the agent left empty
     * @param ephemeralNode  true when the node is short-lived and its name may be reused
     */
    public AgentRegistrationInfo(String applicationName, String applicationComponentName,
                                 String applicationComponentNodeName, boolean autoResolution, boolean ephemeralNode)
    {
        this.applicationName = applicationName;
        this.applicationComponentName = applicationComponentName;
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.autoResolution = autoResolution;
        this.ephemeralNode = ephemeralNode;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getApplicationComponentName()
    {
        return applicationComponentName;
    }

    public void setApplicationComponentName(String applicationComponentName)
    {
        this.applicationComponentName = applicationComponentName;
    }

    public String getApplicationComponentNodeName()
    {
        return applicationComponentNodeName;
    }

    public void setApplicationComponentNodeName(String applicationComponentNodeName)
    {
        this.applicationComponentNodeName = applicationComponentNodeName;
    }

    public boolean isAutoResolution()
    {
        return autoResolution;
    }

    public boolean isEphemeralNode()
    {
        return ephemeralNode;
    }

    public String getAgentRuntimeDir()
    {
        return agentRuntimeDir;
    }

    public void setAgentRuntimeDir(String agentRuntimeDir)
    {
        this.agentRuntimeDir = agentRuntimeDir;
    }

    public boolean isForceAgentRegistrationConfig()
    {
        return forceAgentRegistrationConfig;
    }

    public void setForceAgentRegistrationConfig(boolean forceAgentRegistrationConfig)
    {
        this.forceAgentRegistrationConfig = forceAgentRegistrationConfig;
    }

    public boolean isComponentNameGenerated()
    {
        return componentNameGenerated;
    }

    public void setComponentNameGenerated(boolean componentNameGenerated)
    {
        this.componentNameGenerated = componentNameGenerated;
    }

    public ISelfServiceNameProvider getSelfServiceNameProvider()
    {
        return selfServiceNameProvider;
    }

    public void setSelfServiceNameProvider(ISelfServiceNameProvider selfServiceNameProvider)
    {
        this.selfServiceNameProvider = selfServiceNameProvider;
    }

    /**
     * True while a self service name provider still has to find the node name.
     */
    public boolean isSelfService()
    {
        // Read once into a local, so a concurrent setSelfServiceNameProvider(null) cannot cause a
        // null call between the check and the use.
        ISelfServiceNameProvider provider = selfServiceNameProvider;
        return provider != null && provider.shouldRegistrationBeDeferred();
    }

    /**
     * An app agent needs application, tier and node; other agents need application and node.
     */
    public boolean isFullAgentRegistrationInfoSpecified(AgentType agentType)
    {
        // Null, empty or whitespace-only names count as missing, e.g. a node name of "  ".
        boolean appAndNode = notEmpty(applicationName) && notEmpty(applicationComponentNodeName);
        // Only APP_AGENT needs a tier. For other types a missing tier still passes.
        if (agentType == AgentType.APP_AGENT)
        {
            return appAndNode && notEmpty(applicationComponentName);
        }
        return appAndNode;
    }

    private static boolean notEmpty(String s)
    {
        return s != null && s.trim().length() > 0;
    }

    @Override
    public String toString()
    {
        // Example: "application [shop] tier [null] node [n1] ephemeral" when no tier is set.
        return "application [" + applicationName + "] tier [" + applicationComponentName + "] node ["
                + applicationComponentNodeName + "]" + (ephemeralNode ? " ephemeral" : "");
    }
}
