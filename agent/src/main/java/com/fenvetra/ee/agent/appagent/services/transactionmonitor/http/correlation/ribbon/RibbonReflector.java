/*
 * Reads and changes Ribbon request objects purely by reflection on the invoked object's fields. It
 * finds the request through a captured field, adds headers to that request's header map, and
 * builds an HTTPHost from the request URL, a server info object and an SSL factory on the
 * enclosing instance. Reflection failures are caught and logged, and the caller gets null or a
 * default instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RibbonReflector {

    @Inject
    public RibbonReflector() {
    }

    void addCorrelationHeader(IADLogger logger, Object invokedObject, String correlationHeader) {
        // The header names are fixed literals, so receivers must look up these exact keys.
        addHeader(logger, invokedObject, "singularityheader", correlationHeader);
    }

    void addTraceparentHeader(IADLogger logger, Object invokedObject, String traceparent) {
        addHeader(logger, invokedObject, "traceparent", traceparent);
    }

    void addTracestateHeader(IADLogger logger, Object invokedObject, String tracestate) {
        addHeader(logger, invokedObject, "tracestate", tracestate);
    }

    /**
     * The steps are: find the request, call its getHeaders(), then call add(String, Object) on the
     * result. A null at any step stops with a debug log, and no header is written.
     */
    private void addHeader(IADLogger logger, Object invokedObject, String key, String value) {
        try {
            Object request = getRequest(logger, invokedObject);
            if (request == null) {
                logger.debug("Request was null");
                return;
            }

            Object headerMap = ReflectionUtility.invokeMethod(request, "getHeaders");

            if (headerMap == null) {
                logger.debug("Request map was null");
                return;
            }
            final Class<?>[] argTypes = Types.STRING_OBJECT_CLASS_ARRAY;
            final Object[] argValues = new Object[]{key, value};

            ReflectionUtility.invokeMethod(headerMap, "add", argTypes, argValues);

        } catch (ReflectionException e) {
            // Only exceptions not flagged as cached are logged at error level, which keeps
            // repeated failures from flooding the log.
            if (!e.isCached()) {
                logger.error("Error occurred in decorating request object", e);
            }
        }
    }

    public HTTPHost createHTTPHost(IADLogger logger, Object invokedObject, Object serverInfoObj) {

        Object request = getRequest(logger, invokedObject);
        if (request == null) {
            logger.debug("Request object was null. Unable to create HTTPHost instance.");
            return null;
        }

        // When the URL is missing or unparsable, path and query stay null, but an HTTPHost is
        // still returned with host, port and scheme.
        String url = getURL(logger, request);
        String path = null;
        String query = null;

        if (url != null) {
            try {
                URI uri = new URI(url);
                path = uri.getPath();
                query = uri.getQuery();
            } catch (URISyntaxException uriex) {
                logger.error("Failed to get URI from request object", uriex);
            }
        }

        String host = getHost(logger, serverInfoObj);
        // A missing port gives -1. Otherwise its string form is parsed, so an Integer 8080 becomes
        // "8080" and then 8080.
        int port = getPort(logger, serverInfoObj);
        String scheme = getScheme(logger, invokedObject);

        return new HTTPHost(scheme, host, port, path, query);
    }

    private String getURL(IADLogger logger, Object request) {
        Object urlObj = getAttribute(logger, request, "getUri()", "URL");
        if (urlObj instanceof String) {
            return ((String) urlObj);
        }

        return null;
    }

    private String getHost(IADLogger logger, Object serverInfoObj) {
        return ((String) getAttribute(logger, serverInfoObj, "getHost()", "Host Name"));
    }

    private int getPort(IADLogger logger, Object serverInfoObj) {
        Object resultPort = getAttribute(logger, serverInfoObj, "getPort()", "Port");
        return resultPort == null ? -1 : Integer.parseInt(resultPort.toString());
    }

    private String getScheme(IADLogger logger, Object invokedObject) {

        // The scheme defaults to http and becomes https only when the enclosing object holds a
        // non-null sslContextFactory. A lookup failure leaves it at http.
        String scheme = ("http");

        if (invokedObject == null) {
            return scheme;
        }

        try {
            // this$0 is the field Java uses for an inner class's enclosing instance. The SSL
            // factory is read from that outer object.
            Object outerObj = ReflectionUtility.getField(invokedObject, "this$0");

            Object sslContextFactory = ReflectionUtility.getField(outerObj, "sslContextFactory", true);
            if (sslContextFactory != null) {
                scheme = ("https");
            }
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Failed to get ssl context from object", re);
            }
        }
        return scheme;
    }

    private <T> T getAttribute(IADLogger logger, Object invokedObject, String attribute, String attributeName) {
        T result = null;
        if (invokedObject == null) {
            logger.debug("Request was null");
            return result;
        }
        // The attribute string names a getter call such as "getUri()". The result is cast without
        // a check to whatever type the caller expects.
        result = (T) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, attribute);
        return result;
    }

    Object getOperation(IADLogger logger, Object invokedObject) {
        try {
            // This walks three levels of enclosing instances, from this$2 to this$1 and then the
            // captured operation variable. If any field is missing, the method logs and returns
            // null.
            Object outerObj2 = ReflectionUtility.getField(invokedObject, "this$2");
            Object outerObj1 = ReflectionUtility.getField(outerObj2, "this$1");
            Object operationObj = ReflectionUtility.getField(outerObj1, "val$operation");
            return operationObj;
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Failed to get operation from object", re);
            }
        }
        return null;
    }

    Object getRequest(IADLogger logger, Object invokedObject) {
        try {
            // val$request is the field that holds a captured local variable named request. A
            // missing field gives null after logging.
            Object requestObj = ReflectionUtility.getField(invokedObject, "val$request");
            return requestObj;
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Failed to get request from object", re);
            }
        }
        return null;
    }
}
