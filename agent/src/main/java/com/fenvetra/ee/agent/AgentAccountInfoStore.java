/*
 * A single shared holder publishes one AgentAccountInfo through a volatile field: the setter
 * replaces it and the getters read it. Until something is set, the getters answer false or null
 * rather than failing.
 */
package com.fenvetra.ee.agent;

import com.fenvetra.ee.agent.resolver.AgentAccountInfo;

/**
 * The account the agent resolved at start, kept in one place for the services that report to it.
 */
public final class AgentAccountInfoStore
{
    private static final AgentAccountInfoStore INSTANCE = new AgentAccountInfoStore();

    private volatile AgentAccountInfo agentAccountInfo;

    private AgentAccountInfoStore()
    {
    }

    public static AgentAccountInfoStore getInstance()
    {
        return INSTANCE;
    }

    public void setAgentAccountInfo(AgentAccountInfo agentAccountInfo)
    {
        this.agentAccountInfo = agentAccountInfo;
    }

    public AgentAccountInfo getAgentAccountInfo()
    {
        return agentAccountInfo;
    }

    public boolean isAccountSpecified()
    {
        // Copying the field into a local first means the null check and the call use the same
        // object even if setAgentAccountInfo runs in between; the two getters below do the same.
        AgentAccountInfo info = agentAccountInfo;
        return info != null && info.isAccountSpecified();
    }

    public String getAccountName()
    {
        AgentAccountInfo info = agentAccountInfo;
        return info == null ? null : info.getAccountName();
    }

    public String getAccountAccessKey()
    {
        AgentAccountInfo info = agentAccountInfo;
        return info == null ? null : info.getAccountAccessKey();
    }
}
