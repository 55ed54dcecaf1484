/*
 * Supplies the request URI for Undertow traffic when only the response object is available: it
 * reads the response's exchange field through UndertowReflectorUtils and asks that exchange for
 * its request URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowURIExtractor implements URIExtractor {

    private final UndertowReflectorUtils undertowReflectorUtils;

    @Inject
    public UndertowURIExtractor(UndertowReflectorUtils undertowReflectorUtils) {
        this.undertowReflectorUtils = undertowReflectorUtils;
    }

    /**
     * Never returns null: a missing exchange gives an empty string, and getURI also falls back to
     * an empty string.
     */
    @Override
    public String getUri(IADLogger logger, Object response) {
        Object exchange = undertowReflectorUtils.getExchangeFromResponse(logger, response);
        if (exchange != null) {
            return UndertowReflectorUtils.getURI(logger, exchange);
        }
        return "";
    }

}
