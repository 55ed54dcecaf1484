package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * A small HTTP client: runs one request at a time and gives back its outcome, never throwing for
 * network or HTTP errors (they are reported in the response).
 */
public interface IHttpClientWrapper {

    /**
     * Failures come back inside the response, so check isExceptionHappened before reading the
     * status.
     */
    HttpExecutionResponse executeHttpOperation(HttpExecutionRequest request, ILogger logger);

    /**
     * Registers credentials for a host; a port below 0 means any port, a null realm any realm.
     * With preemptive set, basic credentials are sent with the first request instead of after a
     * challenge; with ntlm set, the credentials are taken as NT credentials (DOMAIN\\user).
     */
    void authenticateHost(String host, int port, String realm, String userName, String password,
                          boolean preemptive, boolean ntlm);

    /**
     * Releases the client's connections.
     */
    void shutdown();
}
