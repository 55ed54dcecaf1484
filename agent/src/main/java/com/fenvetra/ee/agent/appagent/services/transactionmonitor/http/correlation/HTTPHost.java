package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.net.NetworkUtil;
import com.fenvetra.ee.util.string.StringOperations;

public class HTTPHost
{
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";
    public static final String UNRESOLVED_SERVER = "unresolved_server";
    public static final String UNKNOWN_PROTOCOL = "unknown_protocol";
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPHost");
    private String host;
    private String port;
    /**
     * Can be any object: getUrl and the display URL use its toString. A null makes getUrl return
     * null, and the display URL then treats it as empty text.
     */
    private Object url;
    // Built lazily on first request
    private String displayURL;
    private String hostPort;
    private String query;

    public HTTPHost(String protocol, String host, int port, Object url, String query)
    {
        initialize(protocol, host, port, url, query);
    }

    private void initialize(String protocol, String host, int port, Object url, String query)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing HTTPHost, input values: protocol: "
                         + protocol
                         + ", host : " + host
                         + ", port : " + port
                         + ", url : " + url
                         + ", query : " + query);
        }

        if (StringOperations.isEmpty(protocol)) {
            protocol = UNKNOWN_PROTOCOL;
        }

        if (StringOperations.isEmpty(query)) {
            query = "";
        }

        // Empty is checked before localhost, so the config lookup runs only for a non-empty local
        // host name.
        if (StringOperations.isEmpty(host)) {
            this.host = UNRESOLVED_SERVER;
        } else if (NetworkUtil.isLocalhost(host)) {
            // Replace localhost with the configured unique host information
            String resolvedHost = getUniqueHost();

            if (StringOperations.isEmpty(resolvedHost)) {
                this.host = UNRESOLVED_SERVER;
            } else {
                this.host = resolvedHost;
            }

        } else {
            this.host = host;
        }

        // The int port becomes text as is, so -1 becomes "-1".
        this.port = Integer.toString(port);
        // The capacity is exact: protocol, 3 for "://", host, 1 for ':', and port.
        StringBuilder sb = new StringBuilder(protocol.length() + 3 + this.host.length() + 1 + this.port.length());
        sb.append(protocol);
        sb.append("://");
        sb.append(this.host);
        sb.append(':');
        sb.append(this.port);
        this.hostPort = sb.toString();
        this.url = url;
        this.query = query;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getQuery()
    {
        return query;
    }

    public String getUrl()
    {
        if (url == null){
          return null;
        }
        return url.toString();
    }

    public String getDisplayURL()
    {
        // Built on the first call and cached, so a later change to the query-capture setting does
        // not alter it.
        if (displayURL == null) {
            initDisplayUrl();
        }
        return displayURL;
    }

    /**
     * Called during construction only for localhost hosts, so the transaction monitor must be
     * reachable at that point.
     */
    protected String getUniqueHost()
    {
        return TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getUniqueHostInformation();
    }

    void initDisplayUrl()
    {
        // A null url is treated as empty text, which gives a display URL that is the host-port,
        // possibly followed by the query.
        String tmpUrl = url != null ? url.toString() : "";
        if (tmpUrl.startsWith(HTTP_PROTOCOL) || tmpUrl.startsWith(HTTPS_PROTOCOL)) {
            // URL already contains protocol
            if (StringOperations.isEmpty(query)) {
                displayURL = tmpUrl;
            } else {
                StringBuilder sb = new StringBuilder(tmpUrl.length() + 1 + query.length());
                sb.append(tmpUrl);
                sb.append("#");
                sb.append(query);
                displayURL = sb.toString();
            }
        } else {
            // Include the query only if query param capture is enabled
            if (!StringOperations.isEmpty(query)
                && TransactionSnapshotService.isCaptureQueryParam()) {
                StringBuilder sb = new StringBuilder(hostPort.length() + 1 + query.length());
                sb.append(hostPort);
                sb.append(tmpUrl);
                sb.append('?');
                sb.append(query);
                displayURL = sb.toString();
            } else {
                StringBuilder sb = new StringBuilder(hostPort.length() + tmpUrl.length());
                sb.append(hostPort);
                sb.append(tmpUrl);
                displayURL = sb.toString();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("HTTP display url set to [" + displayURL + "]");
        }
    }

    public String getHostPort()
    {
        return hostPort;
    }

    @Override
    public String toString()
    {
        return "HTTPHost{" +
               "host='" + host + '\'' +
               ", port='" + port + '\'' +
               ", url='" + url + '\'' +
               ", query='" + query + '\'' +
               '}';
    }
}
