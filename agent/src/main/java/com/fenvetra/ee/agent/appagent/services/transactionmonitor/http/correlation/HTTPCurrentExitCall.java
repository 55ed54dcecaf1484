/*
 * Records one outbound HTTP call in progress. Host, port, URL and query are copied out of an
 * HTTPHost once, at construction, and the host is matched once against the custom HTTP backend
 * rules. When the call ends, the elapsed time is also copied onto a snapshot exit call if one was
 * supplied. Through the socket-info interface, other code can read the host and port.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomBackendMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class HTTPCurrentExitCall extends CurrentExitCall implements ISocketInfoExitCall
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.HttpExitCall");

    private final String query;
    private final String host;
    private final String port;
    private final String url;
    private final HTTPHost httpHost;
    private final CustomHTTPBackend customHTTPBackend;
    /**
     * Stays null with the two-argument constructor, so endExitCall then writes the elapsed time
     * nowhere else.
     */
    private final SnapshotExitCall originalSEC;


    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, HTTPHost httpHost){
        super(exitInterceptor);
        this.httpHost = httpHost;
        // The backend match runs once per exit call, and getCustomHTTPBackend returns this stored
        // result, whatever the matcher gave.
        customHTTPBackend = CustomBackendMatcher.matchHTTPBackend(httpHost);
        this.host = httpHost.getHost();
        this.port = httpHost.getPort();
        this.url = httpHost.getUrl();
        this.query = httpHost.getQuery();
        this.originalSEC = null;
    }

    // Elapsed time is also written to the given snapshot exit call when the call ends
    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, HTTPHost httpHost, long startTimeInMS, long startTimeInNS, SnapshotExitCall originalSEC){
        // The caller's start times go to the parent instead of the current time, so the elapsed
        // time counts from those values.
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.httpHost = httpHost;
        customHTTPBackend = CustomBackendMatcher.matchHTTPBackend(httpHost);
        this.host = httpHost.getHost();
        this.port = httpHost.getPort();
        this.url = httpHost.getUrl();
        this.query = httpHost.getQuery();
        this.originalSEC = originalSEC;
    }

    public HTTPHost getHttpHost() {
        return httpHost;
    }

    @Override
    public String getHost(){
        return this.host;
    }

    @Override
    public String getPort(){
        return this.port;
    }

    public String getUrl() {
        return this.url;
    }

    public CustomHTTPBackend getCustomHTTPBackend() {
        return customHTTPBackend;
    }

    public String getQuery(){
        return this.query;
    }

    @Override
    public void endExitCall() {
        // The elapsed time is read only after the parent's end handling has run.
        super.endExitCall();
        if (originalSEC != null) {
            originalSEC.setTimeTakenInMillis(this.getElapsedTime());
        }
    }

}
