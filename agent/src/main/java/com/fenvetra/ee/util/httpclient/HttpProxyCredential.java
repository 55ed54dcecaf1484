package com.fenvetra.ee.util.httpclient;

/**
 * Proxy host, port and optional credentials that the agent uses for its outgoing calls.
 * A port of 0 or a null host means no proxy.
 */
public class HttpProxyCredential {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUserName;
    private final String proxyPassword;

    public HttpProxyCredential(String proxyHost, int proxyPort) {
        this(proxyHost, proxyPort, null, null);
    }

    /**
     * Null user name and password mean the proxy is used without authentication.
     */
    public HttpProxyCredential(String proxyHost, int proxyPort, String proxyUserName, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public boolean isProxySpecified() {
        // Both parts are needed: ("proxy", 0) or ("", 8080) counts as no proxy.
        return proxyHost != null && proxyHost.length() > 0 && proxyPort > 0;
    }

    public boolean hasCredentials() {
        // Only the user name decides; the password may still be null or empty.
        return proxyUserName != null && proxyUserName.length() > 0;
    }

    @Override
    public String toString() {
        // the password is never printed
        return "HttpProxyCredential[host=" + proxyHost + ", port=" + proxyPort + ", user=" + proxyUserName + "]";
    }
}
