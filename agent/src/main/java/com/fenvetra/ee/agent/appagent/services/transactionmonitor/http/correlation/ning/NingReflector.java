/*
 * Writes tracing headers into a request object and reads the request's target URI, working only
 * through reflection on method names rather than on the client's own types. The four add*Header
 * methods each supply a header name and pass it to addHeader. addHeader fetches the header map
 * through getHeaders and then takes one of two paths: for a map whose class name ends with the
 * netty headers class name it calls add(name, value), and for any other map it calls put(name,
 * one-element list). createHTTPHost finds the URI by trying getURI and then getUri, reads its
 * parts through getAttribute, and fills in a default port from the scheme. The class keeps no
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

public class NingReflector {
    /**
     * This string is matched with endsWith against the runtime class name of the header map. A
     * match selects add(String, Object) instead of put with a list.
     */
    private static final String ASYNC_HTTP_CLIENT_HEADERS_MAP_CLASS_NAME_V20 = "io.netty.handler.codec.http.DefaultHttpHeaders";

    protected static void addCorrelationHeader(IADLogger logger, Object request, String correlationString) {
        addHeader(logger, request, "singularityheader", correlationString);
    }
    protected static void addTraceparentHeader(IADLogger logger, Object request, String traceparentString) {
        addHeader(logger, request, "traceparent", traceparentString);
    }
    protected static void addTracestateHeader(IADLogger logger, Object request, String tracestateHeaderValue) {
        addHeader(logger, request, "tracestate", tracestateHeaderValue);
    }
    /**
     * Unlike the other three methods, this one takes the header name from the caller, so it serves
     * any baggage header name.
     */
    protected static void addBaggageHeader(IADLogger logger, Object request, String baggageValue, String baggageHeaderName) {
        addHeader(logger, request, baggageHeaderName, baggageValue);
    }

    /**
     * Failures never reach the caller. A null request is only logged, a null map or empty value
     * returns early, and a ReflectionException is caught, leaving the request as it was.
     */
    private static void addHeader(IADLogger logger, Object request, String headerName, String headerValue) {

        if (request == null) {
            logger.debug("Request was null");
        } else {
            try {
                Object headerMap = ReflectionUtility.invokeMethod(request, "getHeaders");

                // The check comes after the map is fetched so that the debug line can print both
                // values. A value that StringOperations.isEmpty accepts adds nothing.
                if (headerMap == null || StringOperations.isEmpty(headerValue)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Request map is " + headerMap + " and header is " + headerValue);
                    }
                    return;
                }

                // endsWith, not equals, so any class name ending in the same string takes the add
                // path.
                if (headerMap.getClass().getName().endsWith(ASYNC_HTTP_CLIENT_HEADERS_MAP_CLASS_NAME_V20)){
                    Class[] argTypes = Types.STRING_OBJECT_CLASS_ARRAY;
                    Object[] argValues = new Object[] {headerName, headerValue};
                    ReflectionUtility.invokeMethod(headerMap, "add", argTypes, argValues);
                } else {
                    // This path wraps the single value in a one-element list and passes it to put
                    // with the String, List parameter types.
                    List<String> vals = new ArrayList<String> ();
                    vals.add(headerValue);
                    Class[] argTypes = STRING_LIST_CLASS_ARRAY;
                    Object[] argValues = new Object[] {headerName, vals};

                    Class[] getArgTypes = null;
                    Object[] getArgValues = null;
                    // The get calls before and after put run only when trace logging is on.
                    // getArgTypes and getArgValues are set here and reused after put under the
                    // same trace check.
                    if (logger.isTraceEnabled()) {
                        getArgTypes = Types.OBJECT_CLASS_ARRAY;
                        getArgValues = new Object[] {headerName};
                        Object getResult = ReflectionUtility.invokeMethod(headerMap, "get", getArgTypes, getArgValues);
                        logger.traceParams("Values in header map for key [{}] before adding header:: [{}]", new Object[] {headerName, getResult});
                    }
                    // put the value into the header map
                    ReflectionUtility.invokeMethod(headerMap, "put", argTypes, argValues);
                    if (logger.isTraceEnabled()) {
                        Object getResult = ReflectionUtility.invokeMethod(headerMap, "get", getArgTypes, getArgValues);
                        logger.traceParams("Values in header map for key [{}] after adding header:: [{}]", new Object[] {headerName, getResult});
                    }
                }
            } catch (ReflectionException exception) {
                // The error is logged only when isCached() is false. In both cases the request is
                // left without the header.
                if (!exception.isCached()) {
                    logger.error("Error occurred in decorating request object with correlation header", exception);
                }
            }
        }
    }
    /**
     * Looks for getURI first and tries getUri only when that yields null. When no URI is found it
     * logs an error and returns null. A port of -1 becomes 80 for http and 443 for https, and any
     * other scheme keeps it: a ws URI with no port gives -1.
     */
    static HTTPHost createHTTPHost(IADLogger logger, Object baseRequest) {
        Object uri = getUriPriorV19(baseRequest);
        if (uri == null) {
            uri = getUriFromV19(baseRequest);
        }
        if (uri != null) {
            String path = getURL(logger, uri);
            String host = getHost(logger, uri);
            int port = getPort(logger, uri);
            String query = getQuery(logger, uri);
            String scheme = getScheme(logger, uri);
            
            if(port == -1){
                if ("http".equals(scheme)){
                    port = 80;
                } else if ("https".equals(scheme)){
                    port = 443;
                }
            }
            
            return new HTTPHost(scheme, host, port, path, query);
        } else {
            logger.error("Failed to get [getUri or getURI] from ning request object");
            return null;
        }
    }
    
    // For Ning before V19
    private static Object getUriPriorV19(Object baseRequest){
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(baseRequest, "getURI");
        return uri;
    }
    // For Ning from V19 on
    private static Object getUriFromV19(Object baseRequest){
        Object uri = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(baseRequest, "getUri");
        return uri;
    }

    private static String getScheme(IADLogger logger, Object uri) {
        return (String) getAttribute(logger, uri, "getScheme", "Proto");
    }

    private static String getHost(IADLogger logger, Object uri) {
        return (String) getAttribute(logger, uri, "getHost", "Host Name");
    }

    private static String getURL(IADLogger logger, Object uri) {
        return (String) getAttribute(logger, uri, "getPath", "Path");
    }

    private static int getPort(IADLogger logger, Object uri) {
        Integer intObj = (Integer) getAttribute(logger, uri, "getPort", "Port");
        return intObj;
    }

    private static String getQuery(IADLogger logger, Object uri) {
        return (String) getAttribute(logger, uri, "getQuery", "Query String");
    }

    /**
     * The caller's cast decides the result type. A null uri returns null without invoking the
     * getter.
     */
    private static <T> T getAttribute(IADLogger logger, Object uri, String getterChain, String attributeDescription) {
        if (uri == null){
            logger.debug("Request was null");
            return null;
        }
        return (T) ReflectionUtility.invokeSimpleGetterRecursiveWithString(uri, getterChain);
    }
    
    /**
     * These are the parameter types for put(String, List) in addHeader. The field is initialized
     * during class initialization, before any static method runs, even though it is declared last.
     */
    private static final Class[] STRING_LIST_CLASS_ARRAY = new Class[] {String.class, List.class};
}
