package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Holds a per-thread request URI. Callers must call cleanup when the request ends, or a later
 * request on a pooled thread could see a stale URI.
 */
public class HTTPInfo {
    private static ClearableThreadLocal<String> requestURI = new ClearableThreadLocal<String>();

    /**
     * store the request URI for later consumption from the error reporter
     *
     * @param uri the uri to store locally
     */
    public static void setRequestURI(String uri)
    {
        requestURI.set(uri);
    }

    /**
     * retrieve the request URI for consumption from the error reporter
     * @return the URI
     */
    public static String getRequestURI()
    {
        return requestURI.get();
    }

    /**
     * clear the request URI from the error reporter
     */
    public static void cleanup() { requestURI.remove(); }
}
