package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.httpclient.HttpProxyCredential;
import com.fenvetra.ee.util.httpclient.TrustManagerShouldDoDefaultValidation;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Resolves everything the agent needs before it can talk to its controller: the controller's
 * address, the account, the names to register under, the host identity and the HTTP proxy.
 * Settings come from system properties, then environment variables, then the controller-info.xml
 * files in the order given (the agent's own conf first, then the global ones).
 */
public class AgentResolver
{
    public static final String CONTROLLER_HOST_PROPERTY = "appdynamics.controller.hostName";
    public static final String CONTROLLER_PORT_PROPERTY = "appdynamics.controller.port";
    public static final String CONTROLLER_SSL_PROPERTY = "appdynamics.controller.ssl.enabled";
    public static final String ACCOUNT_NAME_PROPERTY = "appdynamics.agent.accountName";
    public static final String ACCOUNT_ACCESS_KEY_PROPERTY = "appdynamics.agent.accountAccessKey";
    public static final String GLOBAL_ACCOUNT_NAME_PROPERTY = "appdynamics.agent.globalAccountName";
    public static final String UNIQUE_HOST_ID_PROPERTY = "appdynamics.agent.uniqueHostId";
    public static final String PROXY_HOST_PROPERTY = "appdynamics.http.proxyHost";
    public static final String PROXY_PORT_PROPERTY = "appdynamics.http.proxyPort";
    public static final String PROXY_USER_PROPERTY = "appdynamics.http.proxyUser";
    public static final String PROXY_PASSWORD_PROPERTY = "appdynamics.http.proxyPassword";

    public static final String CONTROLLER_HOST_ENV = "APPDYNAMICS_CONTROLLER_HOST_NAME";
    public static final String CONTROLLER_PORT_ENV = "APPDYNAMICS_CONTROLLER_PORT";
    public static final String CONTROLLER_SSL_ENV = "APPDYNAMICS_CONTROLLER_SSL_ENABLED";
    public static final String ACCOUNT_NAME_ENV = "APPDYNAMICS_AGENT_ACCOUNT_NAME";
    public static final String ACCOUNT_ACCESS_KEY_ENV = "APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY";
    public static final String UNIQUE_HOST_ID_ENV = "APPDYNAMICS_AGENT_UNIQUE_HOST_ID";

    public static final int DEFAULT_PORT = 8090;
    public static final int DEFAULT_SSL_PORT = 443;

    private final ILogger logger;
    private final ISelfServiceNameProvider selfServiceNameProvider;
    private final String[] controllerConfigFiles;

    private volatile ControllerInfo controllerInfo;
    private volatile AgentAccountInfo agentAccountInfo;
    private volatile AgentRegistrationInfo agentRegistrationInfo;
    private volatile String uniqueHostIdentifier;
    /**
     * Starts empty, so getIPAddresses before the first resolve clones an empty array instead of
     * throwing on null.
     */
    private volatile String[] ipAddresses = new String[0];
    private volatile HttpProxyCredential httpProxyCredential;

    public AgentResolver(ILogger logger, ISelfServiceNameProvider selfServiceNameProvider, String... controllerConfigFiles)
    {
        this.logger = logger;
        this.selfServiceNameProvider = selfServiceNameProvider;
        this.controllerConfigFiles = controllerConfigFiles;
    }

    /**
     * Resolves, retrying every poll interval while the controller address is missing, for at most
     * the given time; the files are read again on each try.
     *
     * @return true when the controller address was found
     */
    public boolean execute(long maxWaitMillis, long pollIntervalMillis) throws InterruptedException
    {
        // A negative wait counts as 0, which still allows one try. Example: wait 10000 and poll
        // 3000 try at about 0, 3, 6, 9 and 10 seconds, then give up.
        long deadline = System.currentTimeMillis() + Math.max(0L, maxWaitMillis);
        while (true)
        {
            // The first try always runs, even with no wait time.
            if (resolveOnce())
            {
                return true;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
            {
                return false;
            }
            // The floor of 1 ms stops a zero or negative poll interval from spinning. The cap at
            // the remaining time stops a long poll from overshooting the deadline.
            Thread.sleep(Math.max(1L, Math.min(pollIntervalMillis, remaining)));
        }
    }

    boolean resolveOnce()
    {
        // Built anew on every try, so edited files and changed properties are picked up between
        // tries.
        ControllerInfoFileSettings settings = new ControllerInfoFileSettings(logger, controllerConfigFiles);

        FullAgentRegistrationInfoResolver registrationResolver =
                new FullAgentRegistrationInfoResolver(logger, selfServiceNameProvider, controllerConfigFiles);
        registrationResolver.run(settings);
        // Fields are published one at a time. A reader during a try can see new account info next
        // to the controller info of an earlier try.
        this.agentRegistrationInfo = registrationResolver.getAgentRegistrationInfo();

        this.agentAccountInfo = new AgentAccountInfo(
                settings.get(ACCOUNT_NAME_PROPERTY, ACCOUNT_NAME_ENV, ControllerInfoFileSettings.ACCOUNT_NAME),
                settings.get(ACCOUNT_ACCESS_KEY_PROPERTY, ACCOUNT_ACCESS_KEY_ENV, ControllerInfoFileSettings.ACCOUNT_ACCESS_KEY),
                settings.get(GLOBAL_ACCOUNT_NAME_PROPERTY, null, ControllerInfoFileSettings.GLOBAL_ACCOUNT_NAME));

        this.uniqueHostIdentifier = resolveUniqueHostId(settings);
        this.ipAddresses = localIpAddresses();
        this.httpProxyCredential = resolveProxy(settings);
        // Resolved last, and its result alone decides the return value. The fields above are
        // replaced even when this fails.
        this.controllerInfo = resolveControllerInfo(settings);
        return controllerInfo != null;
    }

    private ControllerInfo resolveControllerInfo(ControllerInfoFileSettings settings)
    {
        String host = settings.get(CONTROLLER_HOST_PROPERTY, CONTROLLER_HOST_ENV, ControllerInfoFileSettings.CONTROLLER_HOST);
        if (host == null)
        {
            // Logged on every failed try, so a long wait repeats this warning once per poll.
            warn("No controller host: set " + ControllerInfoFileSettings.CONTROLLER_HOST + " in controller-info.xml or the "
                    + CONTROLLER_HOST_PROPERTY + " system property");
            return null;
        }
        boolean ssl = settings.getBoolean(CONTROLLER_SSL_PROPERTY, CONTROLLER_SSL_ENV,
                ControllerInfoFileSettings.CONTROLLER_SSL_ENABLED, false);
        int port = settings.getInt(CONTROLLER_PORT_PROPERTY, CONTROLLER_PORT_ENV, ControllerInfoFileSettings.CONTROLLER_PORT);
        // Any port outside 1..65535, including 0 and negatives, falls back to a default.
        if (port < 1 || port > 65535)
        {
            // Example: SSL on and port 0 gives 443; SSL off gives 8090.
            port = ssl ? DEFAULT_SSL_PORT : DEFAULT_PORT;
            info("No valid controller port configured, using " + port);
        }
        // The keystore and credential settings are read through getFileValue. Host, port and SSL
        // also take a system property and an environment variable.
        return new ControllerInfo(host, port, new ADBoolean(ssl),
                settings.getFileValue("controller-keystore-filename"),
                settings.getFileValue("controller-keystore-password"),
                Boolean.parseBoolean(settings.getFileValue("use-encrypted-credentials")),
                settings.getFileValue("credential-store-filename"),
                settings.getFileValue("credential-store-password"),
                ADBoolean.parse(settings.getFileValue("use-ssl-client-auth")),
                settings.getFileValue("asymmetric-keystore-filename"),
                settings.getFileValue("asymmetric-keystore-password"),
                settings.getFileValue("asymmetric-key-password"),
                settings.getFileValue("asymmetric-key-alias"),
                TrustManagerShouldDoDefaultValidation.UNSPECIFIED);
    }

    private String resolveUniqueHostId(ControllerInfoFileSettings settings)
    {
        String id = settings.get(UNIQUE_HOST_ID_PROPERTY, UNIQUE_HOST_ID_ENV, ControllerInfoFileSettings.UNIQUE_HOST_ID);
        if (id == null)
        {
            id = SystemUtils.getLocalHostName();
        }
        return id;
    }

    private HttpProxyCredential resolveProxy(ControllerInfoFileSettings settings)
    {
        // No environment or file key is passed for any of the proxy settings.
        String proxyHost = settings.get(PROXY_HOST_PROPERTY, null, null);
        if (proxyHost == null)
        {
            return null;
        }
        // Unlike the controller port, this port is not range-checked.
        int proxyPort = settings.getInt(PROXY_PORT_PROPERTY, null, null);
        String user = settings.get(PROXY_USER_PROPERTY, null, null);
        String password = settings.get(PROXY_PASSWORD_PROPERTY, null, null);
        // A password is used only with a user. Without a user the password is dropped, and with a
        // user a missing password is passed as null.
        return user == null ? new HttpProxyCredential(proxyHost, proxyPort)
                : new HttpProxyCredential(proxyHost, proxyPort, user, password);
    }

    /**
     * Non-loopback addresses of the interfaces that are up, IPv4 first.
     */
    static String[] localIpAddresses()
    {
        List<String> v4 = new ArrayList<String>();
        List<String> other = new ArrayList<String>();
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface ni = interfaces.nextElement();
                if (!ni.isUp() || ni.isLoopback())
                {
                    continue;
                }
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress a = addresses.nextElement();
                    // Link-local addresses such as 169.254.x.x and fe80:: are skipped along with
                    // loopback ones.
                    if (a.isLoopbackAddress() || a.isLinkLocalAddress())
                    {
                        continue;
                    }
                    (a instanceof Inet4Address ? v4 : other).add(a.getHostAddress());
                }
            }
        }
        catch (Exception e)
        {
            // no addresses reported
        }
        v4.addAll(other);
        return v4.toArray(new String[0]);
    }

    public ControllerInfo getControllerHostInfo()
    {
        return controllerInfo;
    }

    public AgentAccountInfo getAgentAccountInfo()
    {
        return agentAccountInfo;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo()
    {
        return agentRegistrationInfo;
    }

    public String getUniqueHostIdentifier()
    {
        return uniqueHostIdentifier;
    }

    public String[] getIPAddresses()
    {
        // A copy, so callers cannot change the stored array.
        return ipAddresses.clone();
    }

    public HttpProxyCredential getHttpProxyCredential()
    {
        return httpProxyCredential;
    }

    private void warn(String msg)
    {
        // With no logger the message is dropped.
        if (logger != null)
        {
            logger.warn(msg);
        }
    }

    private void info(String msg)
    {
        if (logger != null)
        {
            logger.info(msg);
        }
    }
}
