package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

// Extends ServletRequest; parameter values are taken from the query string
public class UndertowHttpPayload extends ServletRequest {
    /**
     * Parameters come only from the query string, so values sent in a request body are never seen
     * here.
     */
    public UndertowHttpPayload() {
        super();
    }

    @Override
    public String[] getParameterValues(String name) {        
        return getParameterValuesFromQueryString(name);
    }

}
