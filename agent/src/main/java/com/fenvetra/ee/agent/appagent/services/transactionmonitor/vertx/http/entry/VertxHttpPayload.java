/*
 * Extends the ServletRequest payload for Vert.x. After the base init it hands the invoked object
 * to the request reflector as its server connection, and it answers parameter lookups from the
 * query string alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class VertxHttpPayload extends ServletRequest {

    @Override
    public ServletRequest init(Object httpRequest, Object invokedObject, String envClassName) {
        super.init(httpRequest, invokedObject, envClassName);
        // Hand the server connection to the request reflector
        VertxNettyHttpRequestReflector vertxRequestReflector = (VertxNettyHttpRequestReflector)this.requestReflector;
        vertxRequestReflector.setServerConnection(invokedObject);
        return this;
    }

    @Override
    public String[] getParameterValues(String param) {
        return this.getParameterValuesFromQueryString(param);
    }
}
