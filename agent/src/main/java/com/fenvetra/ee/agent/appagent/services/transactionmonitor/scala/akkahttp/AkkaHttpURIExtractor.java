/*
 * Extracts the request URI from an Akka HTTP request context. It calls the context's request
 * method by reflection, then hands the result to AkkaHttpReflectorUtils.getUri. It returns null
 * when the context is null or when any Throwable is raised.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * URIExtractor that reads the URI from an Akka Http request context.
 */
public class AkkaHttpURIExtractor implements URIExtractor {

    @Override
    public String getUri(IADLogger logger, Object requestContext) {
        if (requestContext == null) {
            logger.debug("requestContext is null");
            return null;
        }

        // The catch covers Throwable, so any failure in the reflective call or the URI helper is
        // logged and becomes null rather than reaching the caller.
        try {
            Object httpRequest = ReflectionUtility.call(logger, requestContext, "request");
            return AkkaHttpReflectorUtils.getUri(logger, httpRequest);
        } catch (Throwable t) {
            logger.error("Error occurred while attempting to extract request object", t);
            return null;
        }
    }
}
