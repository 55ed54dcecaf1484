package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

/**
 * Reads and writes the Jersey client's request object (org.glassfish.jersey.client.ClientRequest)
 * through reflection: its URI gives the backend, and its outbound headers carry the correlation
 * and trace context headers to the called service.
 */
public class JerseyClientReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jerseyclient.JerseyClientReflector");

    static final String CLIENT_REQUEST_CLASS = "org.glassfish.jersey.client.ClientRequest";
    static final String CLIENT_RESPONSE_CLASS = "org.glassfish.jersey.client.ClientResponse";
    static final String CORRELATION_HEADER = "singularityheader";
    static final String TRACEPARENT_HEADER = "traceparent";
    static final String TRACESTATE_HEADER = "tracestate";

    /**
     * Both are Object, matching putSingle(Object, Object) after generic type erasure. A lookup
     * with String parameter types would not find that method.
     */
    private static final Class[] HEADER_PARAM_TYPES = new Class[]{Object.class, Object.class};

    /**
     * The host, port and path of the request's URI; null when the object has no URI.
     */
    public HTTPHost getHttpHostInfoFromRequestInfo(Object request) {
        if (request == null) {
            return null;
        }
        try {
            // Read through reflection; any result that is not a java.net.URI gives null.
            Object uri = ReflectionUtility.invokeSimpleGetter(request, "getUri");
            if (uri instanceof URI) {
                return HttpHostUtil.httpHostConstructor((URI) uri);
            }
        } catch (ReflectionException e) {
            // Only failures not marked as cached are logged.
            if (!e.isCached()) {
                logger.debug("Unable to read the URI of the Jersey client request", e);
            }
        }
        return null;
    }

    /**
     * The Jersey client request among the intercepted method's arguments (directly, or as the
     * request of a client response), or null.
     */
    public Object getRequestContext(Object[] paramValues) {
        if (paramValues == null) {
            return null;
        }
        // The first argument of either class decides the result; null arguments and other classes
        // are skipped.
        for (Object param : paramValues) {
            if (param == null) {
                continue;
            }
            // Compared by name along the superclass chain, so subclasses match and no Jersey class
            // is loaded here.
            if (isOfClass(param.getClass(), CLIENT_REQUEST_CLASS)) {
                return param;
            }
            // A response yields its request. If that read fails, null is returned without looking
            // at later arguments.
            if (isOfClass(param.getClass(), CLIENT_RESPONSE_CLASS)) {
                try {
                    return ReflectionUtility.invokeSimpleGetter(param, "getRequestContext");
                } catch (ReflectionException e) {
                    if (!e.isCached()) {
                        logger.debug("Unable to read the request of the Jersey client response", e);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    static boolean isOfClass(Class<?> cls, String className) {
        // Only superclasses are walked, not interfaces, so a class that merely implements an
        // interface of that name does not match.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (className.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    public void addCorrelationHeader(Object request, String correlationHeader) {
        setHeader(request, CORRELATION_HEADER, correlationHeader);
    }

    public void addTraceparentHeader(Object request, String traceparentHeader) {
        setHeader(request, TRACEPARENT_HEADER, traceparentHeader);
    }

    public void addTracestateHeader(Object request, String tracestateHeader) {
        setHeader(request, TRACESTATE_HEADER, tracestateHeader);
    }

    /**
     * Replaces any value of the header in the request's outbound headers; a null value or request
     * writes nothing.
     */
    private void setHeader(Object request, String name, String value) {
        if (request == null || value == null) {
            return;
        }
        try {
            Object headers = ReflectionUtility.invokeSimpleGetter(request, "getHeaders");
            // If getHeaders returns null, the header is skipped without a log entry.
            if (headers != null) {
                ReflectionUtility.findAndInvokeMethod(headers, "putSingle", HEADER_PARAM_TYPES, new Object[]{name, value});
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                // The failure is only logged: the request stays unchanged and nothing is rethrown.
                logger.warn("Unable to add header [" + name + "] to the Jersey client request", e);
            }
        }
    }
}
