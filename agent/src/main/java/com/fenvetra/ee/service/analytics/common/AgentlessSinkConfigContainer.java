package com.fenvetra.ee.service.analytics.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.util.httpclient.HttpProxyCredential;

import java.security.KeyStore;

/**
 * This class is not thread safe, the reset, event service url, account name, and account access key setters should be
 * used by one thread only.  In addition, those should only be set during the config update process.  The trust store
 * and proxy settings are read once from the config manager at construction.
 *
 */
public class AgentlessSinkConfigContainer
{
    private String eventServiceURL;
    private String globalAccountName;
    private String accountAccessKey;

    private KeyStore agentTrustStore;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    /**
     * A null config manager leaves the trust store and all proxy fields unset, with the proxy port
     * at 0.
     */
    public AgentlessSinkConfigContainer(IConfigManager agentConfigManager)
    {
        if (agentConfigManager != null)
        {
            agentTrustStore = agentConfigManager.getTrustStore();

            // This assumes getIConfigChannel() returns non-null whenever the config manager itself
            // is non-null.
            HttpProxyCredential hpc = agentConfigManager.getIConfigChannel().getHttpProxyCredential();
            // Without a proxy credential the proxy fields stay null and the port stays 0, which
            // callers must read as no proxy.
            if (hpc != null)
            {
                proxyHost = hpc.getProxyHost();
                proxyPort = hpc.getProxyPort();
                proxyUserName = hpc.getProxyUserName();
                proxyPassword = hpc.getProxyPassword();
            }
        }
    }

    public String getEventServiceURL()
    {
        return eventServiceURL;
    }

    public void setEventServiceURL(String eventServiceURL)
    {
        this.eventServiceURL = eventServiceURL;
    }

    public String getGlobalAccountName()
    {
        return globalAccountName;
    }

    public void setGlobalAccountName(String globalAccountName)
    {
        this.globalAccountName = globalAccountName;
    }

    public String getAccountAccessKey()
    {
        return accountAccessKey;
    }

    public void setAccountAccessKey(String accountAccessKey)
    {
        this.accountAccessKey = accountAccessKey;
    }

    public KeyStore getAgentTrustStore()
    {
        return agentTrustStore;
    }

    public String getProxyHost()
    {
        return proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public String getProxyUserName()
    {
        return proxyUserName;
    }

    public String getProxyPassword()
    {
        return proxyPassword;
    }

    /**
     * Resets the event service url, account name and account access key to empty values.
     */
    public void reset()
    {
        // These fields become empty strings rather than null, so callers checking for an unset
        // value must test for empty as well as null.
        this.eventServiceURL = "";
        this.globalAccountName = "";
        this.accountAccessKey = "";
    }
}
