/*
 * Static helper that turns an Apache async client's target host and request into an HTTPHost by
 * reflection, filling in default ports and splitting the request URI into path and query.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Common logic for Apache asynchronous HTTP client interceptors
 */
public abstract class ApacheAsyncHTTPHostUtil {
    private static final int DEFAULT_HTTP_PORT = 80;

    private static final int DEFAULT_HTTPS_PORT = 443;

    protected static HTTPHost generateApacheHttpHost(Object targetHost, Object request) throws ReflectionException {
        String host = (String) ReflectionUtility.invokeSimpleGetter(targetHost, "getHostName");
        String schemeName = (String) ReflectionUtility.invokeSimpleGetter(targetHost, "getSchemeName");
        int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(targetHost, "getPort")));

        // Port -1 or 0 becomes 80 with scheme http and 443 with https; other or empty schemes keep
        // the reported value.
        if (!StringOperations.isEmpty(schemeName) && (port == -1 || port == 0)) {
            if (schemeName.equals("http")) {
                port = DEFAULT_HTTP_PORT;
            } else if (schemeName.equals("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }

        Object uri = ReflectionUtility.invokeSimpleGetter(request, "getURI");
        // Without a request URI there is no path, so null is returned even though host and port
        // were already read.
        if (uri == null) {
            return null;
        }
        String path = (String) ReflectionUtility.invokeSimpleGetter(uri, "getPath");
        String query = (String) ReflectionUtility.invokeSimpleGetter(uri, "getQuery");

        return new HTTPHost(schemeName, host, port, path, query);
    }
}
