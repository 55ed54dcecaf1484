package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URI;
import java.net.URL;

/**
 * Builds the HTTPHost of an outgoing HTTP call from its URL or URI: scheme, host, port, path and
 * query. A URL or URI without an explicit port gets the default port of its scheme (80 for http,
 * 443 for https), so calls to the same server name the same backend either way.
 */
public final class HttpHostUtil {

    private HttpHostUtil() {
    }

    public static HTTPHost httpHostConstructor(URL url) {
        if (url == null) {
            return null;
        }
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return new HTTPHost(url.getProtocol(), url.getHost(), port, url.getPath(), url.getQuery());
    }

    public static HTTPHost httpHostConstructor(URI uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        int port = uri.getPort();
        if (port == -1) {
            port = defaultPort(scheme);
        }
        // Path and query stay in their raw, still-encoded form, and getHost may be null for a URI
        // without a server part.
        return new HTTPHost(scheme, uri.getHost(), port, uri.getRawPath(), uri.getRawQuery());
    }

    /**
     * 80 for http and ws, 443 for https and wss (case-insensitive), -1 for anything else.
     */
    static int defaultPort(String scheme) {
        if (scheme == null) {
            return -1;
        }
        String s = scheme.toLowerCase();
        if (s.equals("http") || s.equals("ws")) {
            return 80;
        }
        if (s.equals("https") || s.equals("wss")) {
            return 443;
        }
        return -1;
    }
}
