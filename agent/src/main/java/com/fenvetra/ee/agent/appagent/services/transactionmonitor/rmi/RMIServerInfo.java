/*
 * Immutable description of a remote RMI server's host, port and protocol, with a server URL worked
 * out once at construction and logged when debug logging is on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class RMIServerInfo
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.RMIServerInfo");

    private static final String DEFAULT_RMI_HOST = "rmi-server";
    private static final String IIOP_PROTO = "rmi-iiop";

    /**
     * Fallback server description with a fixed host and protocol and no port.
     */
    public static RMIServerInfo DEFAULT = new RMIServerInfo(DEFAULT_RMI_HOST, null, IIOP_PROTO);

    private final String host;
    private final String port;
    private final String protocol;

    private final String url;

    public RMIServerInfo(String host, String port, String protocol)
    {
        this.host = host;
        this.port = port;
        this.protocol = protocol;

        if (StringOperations.isEmpty(port))
        {
            this.url = protocol + "://" + host;
        }
        else
        {
            this.url = protocol + "://" + host + ":" + port;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("RMI Server Info resolved to :" + toString());
        }
    }

    public String getHost()
    {
        return this.host;
    }

    public String getPort()
    {
        return this.port;
    }

    public String getProtocol()
    {
        return this.protocol;
    }

    public String getServerURL()
    {
        return this.url;
    }

    /**
     * The URL is left out of this text because it follows from the three fields shown.
     */
    public String toString()
    {
        return "RMIServerInfo{" +
                "host='" + this.host + '\'' +
                ", port='" + this.port + '\'' +
                ", protocol='" + this.protocol + '\'' +
                '}';
    }
}
