/*
 * Reads request, connection and header data from Vert.x HTTP objects, and adds headers to them,
 * all through reflection. Most readers pass a dotted getter chain to ReflectionUtility and turn a
 * null result into a logged warning plus a fallback value: an empty string, null or 0. A
 * ReflectionException is caught and logged only when it is not cached, so a lookup that keeps
 * failing does not flood the log. The only mutable state is isSSLMethod, chosen from the first
 * recognised server connection and reused for every later call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpReflectorUtils implements VertxHttpConstants {

    /**
     * Builds "headers().get(singularityheader)"; the header name sits inside the parentheses
     * without quotes, in the getter-chain syntax ReflectionUtility parses.
     */
    private static final String CORRELATION_HEADER_GETTER_CHAIN =
            HEADERS_METHOD_GETTER + "." + GET_HEADER_METHOD + "(" +
            "singularityheader" + ")";
    private static final String TRACEPARENT_HEADER_GETTER_CHAIN =
            HEADERS_METHOD_GETTER + "." + GET_HEADER_METHOD + "(" +
            "traceparent" + ")";
    private static final String TRACESTATE_HEADER_GETTER_CHAIN =
            HEADERS_METHOD_GETTER + "." + GET_HEADER_METHOD + "(" +
            "tracestate" + ")";

    /**
     * Null until getScheme sees a recognised server connection class; it is never reset, so the
     * name chosen first is used for all later connections even if their class differs.
     */
    private String isSSLMethod = null;

    @Inject
    public VertxHttpReflectorUtils() {
    }

    public String getHTTPMethod(IADLogger logger, Object requestObject) {
        // Calls method() and then name() on its result; a null result becomes an empty string, so
        // callers never receive null here.
        String httpMethodName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, "method().name()");
        if (httpMethodName == null) {
            logger.warn("Error getting HttpMethod");
            httpMethodName = "";
        }
        return httpMethodName;
    }

    public String getUri(IADLogger logger, Object requestObject) {
        // Unlike the method name, a missing URI is returned as null, so callers must check for it.
        String uri = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, URI_METHOD_GETTER + "()");
        if (uri == null) {
            logger.warn("Error fetching URI.");
        }
        return uri;
    }

    public String getScheme(IADLogger logger, Object serverConnection) {
        String scheme = "";
        //Id the protocol based on type of server connection
        String serverConnectionName = ReflectionUtility.getClassName(serverConnection);
        // Only the first recognised class fixes the method name: Http1xServerConnection selects
        // isSsl, ServerConnection selects isSSL, and any other class returns "" without storing
        // anything, so the lookup runs again on the next call.
        if (isSSLMethod == null) {
            if (StringOperations.eqOrNull(HTTP_1X_SERVER_CONNECTION_CLASSNAME, serverConnectionName)) {
                isSSLMethod = IS_SSL_METHOD_VER_351_PLUS;
                logger.info("Method name set to " + isSSLMethod + " to retrieve scheme from " + serverConnectionName);
            } else if (StringOperations.eqOrNull(SERVER_CONNECTION_CLASSNAME, serverConnectionName)) {
                isSSLMethod = IS_SSL_METHOD;
                logger.info("Method name set to " + isSSLMethod + " to retrieve scheme from " + serverConnectionName);
            } else {
                logger.warn("Method name is null while retrieving scheme from " + serverConnectionName);
                return scheme;
            }
        }
        try {
            // A Boolean true gives "https" and false gives "http"; a null result or a reflection
            // failure gives the empty string.
            Object isSSLObj = ReflectionUtility.invokeMethod(serverConnection, isSSLMethod);
            if (isSSLObj == null) {
                logger.warn("Error fetching Vert.x http Scheme");
                return scheme;
            }
            return ((boolean) isSSLObj) ? "https" : "http";
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrive scheme", e);
            }
            return scheme;
        }
    }

    public String getLocalAddr(IADLogger logger, Object serverConnection) {
        // Calls localAddress() and then host() on the connection; null when the chain yields
        // nothing.
        String localAddr = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(serverConnection, "localAddress().host()");
        if (localAddr == null) {
            logger.warn("Error getting host");
            return null;
        }
        return localAddr;
    }

    public int getLocalPort(IADLogger logger, Object serverConnection) {
        // A missing port is reported as 0, because the return type is a primitive int.
        Integer localPort = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(serverConnection, "localAddress().port()");
        if (localPort == null) {
            logger.warn("Error getting host");
            return 0;
        }
        return localPort;
    }

    public String getRemoteAddr(IADLogger logger, Object serverConnection) {
        String remoteAddr = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(serverConnection, "remoteAddress().host()");
        if (remoteAddr == null) {
            logger.warn("Error getting host");
            return null;
        }
        return remoteAddr;
    }

    public int getRemotePort(IADLogger logger, Object serverConnection) {
        // Same pattern as getLocalPort but on remoteAddress(), with 0 meaning the port is unknown.
        Integer remotePort = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(serverConnection, "remoteAddress().port()");
        if (remotePort == null) {
            logger.warn("Error getting host");
            return 0;
        }
        return remotePort;
    }

    public Map<String, String> getHeaderMap(IADLogger logger, Object requestObject) {
        // Returns an empty map, never null, when no headers can be read.
        Map<String, String> headerValuesMap = new HashMap<>();
        populateHeaders(headerValuesMap, requestObject, "headers().names()", "headers().getAll");
        if(headerValuesMap.isEmpty()){
            logger.warn("Could not retrieve headers().names() and headers().getAll()");
        }
        return headerValuesMap;
    }

    private void populateHeaders(Map<String, String> headerValuesMap,
                                 Object requestObject,
                                 String headerNamesGetterChain,
                                 String headerValuesGetterChain) {
        // The names chain yields a Set of header names, and for each name a second chain such as
        // "headers().getAll(Accept)" fetches its list of values.
        Object headersObj = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(requestObject, headerNamesGetterChain);
        if (headersObj != null) {
            Set<String> headers = (Set) headersObj;
            for (String header : headers) {
                Object valuesObj = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(requestObject, headerValuesGetterChain + "(" + header + ")");
                if (valuesObj != null) {
                    List<String> values = (List) valuesObj;
                    // Several values for one header are merged into a single comma-separated
                    // string; a name whose values come back null is left out of the map.
                    String commaSepValues = StringOperations.convertToCommaSeparateString(values);
                    headerValuesMap.put(header, commaSepValues);
                }
            }
        }
    }

    public String getCorrelationHeader(Object requestObject) {
        // Returns null when the header is absent or the lookup fails, without logging.
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, CORRELATION_HEADER_GETTER_CHAIN);
    }

    public String getTraceparentHeader(Object requestObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, TRACEPARENT_HEADER_GETTER_CHAIN);
    }


    public String getTracestateHeader(Object requestObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestObject, TRACESTATE_HEADER_GETTER_CHAIN);
    }

    private void addHeader(IADLogger logger, Object request, String headerName, String header) {
        try {
            // Calls headers() on the object and then add(name, value) on the result, using the
            // argument types in Types.STRING_OBJECT_CLASS_ARRAY. A failure is logged rather than
            // thrown, so the request simply goes out without the header.
            Object headerMap = ReflectionUtility.invokeMethod(request, RESPONSE_HEADERS);
            if (headerMap == null) {
                logger.debug("Headers object was null");
                return;
            }
            Class argTypes[] = Types.STRING_OBJECT_CLASS_ARRAY;
            Object argValues[] = {headerName, header};
            ReflectionUtility.invokeMethod(headerMap, ADD_HEADER_METHOD, argTypes, argValues);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating request object", e);
            }
        }
    }

    /**
     * The three add methods differ only in the header name, and each delegates to addHeader.
     */
    public void addCorrelationHeader(IADLogger logger, Object request, String header){
        addHeader(logger, request, "singularityheader", header);
    }

    public void addTraceparentHeader(IADLogger logger, Object request, String header){
        addHeader(logger, request, "traceparent", header);
    }

    public void addTracestateHeader(IADLogger logger, Object request, String header){
        addHeader(logger, request, "tracestate", header);
    }

    public HTTPHost getHTTPHost(IADLogger logger,Object request){
        HTTPHost httpHostInfo = null;
        try {
            logger.trace("Retrieving host, port, path, query, protocol info using reflection calls");
            // host, port and ssl are read directly as fields, while path and query come from
            // getter methods; any ReflectionException leaves the returned value null.
            String host = (String) ReflectionUtility.getField(request, HOST, true);
            int port = (int)ReflectionUtility.getField(request, PORT, true);
            String path = (String)ReflectionUtility.invokeSimpleGetter(request, PATH);
            String query = (String)ReflectionUtility.invokeSimpleGetter(request, QUERY);
            boolean isSSL = (boolean) ReflectionUtility.getField(request, SSL, true);
            String scheme = isSSL? "https" : "http";
            httpHostInfo = new HTTPHost(scheme, host, port, path, query);
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.error("Error occurred in getting HTTPHost object for Vertx HTTP End Interceptor", e);
            }
        }
        return httpHostInfo;
    }

    public Object getHttpServerConnection(IADLogger logger,Object response) {
        try {
            // Reads the conn field of the response object, returning null when it cannot be read.
            return ReflectionUtility.getField(response, SERVER_CONNECTION_FIELD);
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.warn("Error extracting Http1xServerConnection from invoked object", e);
            }
            return null;
        }
    }

    public Object getRequestObject(IADLogger logger,Object invokedObject,String classname){
        try {
            logger.traceParams("Getting request object from invokedObject of type {}", invokedObject);
            // The class name passed in, not the object's runtime class, decides the lookup:
            // ClientConnection reads currentRequest, Http1xClientConnection$StreamImpl reads
            // request, and any other name follows the requestInProgress.request chain.
            if(CLIENT_CONNECTION_CLASSNAME.equals(classname)){
                return ReflectionUtility.getField(invokedObject, CURRENT_REQUEST_FIELD);
            }
            else if (STREAM_IMPL_CLASSNAME.equals(classname)) {
                return  ReflectionUtility.getField(invokedObject, REQUEST_FIELD);
            }
            else{
                return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, REQUEST_GETTER_CHAIN);
            }
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.debug("Unable to retrieve request object.",e);
            }
        }
        // Reached only after a ReflectionException has been caught.
        return null;
    }

}
