/*
 * Works on WebClient objects it sees only as Object. Headers are written by reflectively calling
 * addHeader(CharSequence, CharSequence) on the given object, and an HTTPHost is built from a
 * java.net.URI. The three public header methods share one private writer and differ only in the
 * header name passed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebClientReflector {

    @Inject
    public WebClientReflector() {
    }

    public void addCorrelationHeader(final IADLogger logger, Object operations, String header) {
        addHeader(logger, operations, "singularityheader", header);
    }

    public void addTraceparentHeader(final IADLogger logger, Object operations, String header) {
        addHeader(logger, operations, "traceparent", header);
    }

    public void addTracestateHeader(final IADLogger logger, Object operations, String header) {
        addHeader(logger, operations, "tracestate", header);
    }

    /**
     * Reflection failures are swallowed, so the caller gets no signal that the header was not set.
     * An error is logged only when isCached() on the exception is false.
     */
    private void addHeader(final IADLogger logger, Object operations, final String headerName, String header) {
        Class<?>[] argTypes = { CharSequence.class, CharSequence.class };
        Object[] argValues = { headerName, header };
        try {
            ReflectionUtility.invokeMethod(operations,"addHeader", argTypes, argValues);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to set headers in request");
            }
        }
    }

    /**
     * Only a java.net.URI produces a host. Any other object, including null, fails the instanceof
     * check and returns null after a debug log.
     */
    public HTTPHost createHttpHost(final IADLogger logger, Object uri) {
        HTTPHost httpHost = null;
        if (uri instanceof URI) {
            URI javaNetURI = (URI) uri;
            String protocol = javaNetURI.getScheme();
            String host = javaNetURI.getHost();
            int port = javaNetURI.getPort();
            String path = javaNetURI.getPath();
            String query = javaNetURI.getQuery();

            if (port == -1) {
                if ("http".equals(protocol)) {
                    port = 80;
                } else if ("https".equals(protocol)) {
                    port = 443;
                }
            }
            httpHost = new HTTPHost(protocol, host, port, path, query);
        } else {
            logger.debug("Unable to create HttpHost");
        }

        return httpHost;
    }
}
