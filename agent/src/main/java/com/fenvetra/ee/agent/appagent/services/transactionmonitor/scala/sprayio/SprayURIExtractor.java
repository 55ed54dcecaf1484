/*
 * Gets the request URI from a Spray request context by reflectively calling its request() accessor
 * and passing the result to HttpRequests.getUri.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Builds the URI for the given spray request context
 *
 */
public class SprayURIExtractor implements URIExtractor {

    public String getUri(IADLogger logger, Object requestContext) {
        // A null context returns null and only logs at debug level.
        if( requestContext == null ) {
            logger.debug("requestContext is null");
            return null;
        }

        Object httpRequest = ReflectionUtility.call(logger, requestContext, "request");
        return HttpRequests.getUri(logger, httpRequest);
    }
}
