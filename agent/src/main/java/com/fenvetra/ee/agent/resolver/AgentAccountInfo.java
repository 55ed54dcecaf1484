package com.fenvetra.ee.agent.resolver;

/**
 * The controller account the agent reports to.
 */
public class AgentAccountInfo
{
    private final String accountName;
    private final String accountAccessKey;
    private final String globalAccountName;

    public AgentAccountInfo(String accountName, String accountAccessKey, String globalAccountName)
    {
        this.accountName = accountName;
        this.accountAccessKey = accountAccessKey;
        this.globalAccountName = globalAccountName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public String getAccountAccessKey()
    {
        return accountAccessKey;
    }

    public String getGlobalAccountName()
    {
        return globalAccountName;
    }

    public boolean isAccountSpecified()
    {
        // A whitespace-only name counts as specified here. AgentRegistrationInfo trims before its
        // own emptiness check.
        return accountName != null && accountName.length() > 0;
    }

    /**
     * The access key is never printed.
     */
    @Override
    public String toString()
    {
        // Only whether a key is present is shown. An empty key still reads "with access key".
        return "account [" + accountName + "]" + (accountAccessKey != null ? " with access key" : " without access key");
    }
}
