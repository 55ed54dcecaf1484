/*
 * Returns the URI of a Micronaut HTTP request by delegating to MicronautHttpRequestReflector,
 * fulfilling the URIExtractor contract.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautHttpURIExtractor implements URIExtractor {

    private final MicronautHttpRequestReflector requestReflector;

    @Inject
    public MicronautHttpURIExtractor(MicronautHttpRequestReflector requestReflector) {
        this.requestReflector = requestReflector;
    }

    /**
     * A null request returns null without calling the reflector, and a null URI is logged at debug
     * and passed through, so callers must handle null in both cases.
     */
    @Override
    public String getUri(IADLogger logger, Object httpRequest) {

        if (httpRequest == null) {
            logger.debug("Request is null");
            return null;
        }

        String uri = requestReflector.getURI(httpRequest);

        if (uri == null) {
            logger.debug("URI is null");
        }
        return uri;
    }
}
