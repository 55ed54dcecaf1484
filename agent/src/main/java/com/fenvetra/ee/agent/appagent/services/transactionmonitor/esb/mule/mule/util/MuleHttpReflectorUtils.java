/*
 * Reads data from Mule HTTP request objects and writes headers into them by reflection, handling
 * the Mule classes only as Object. Most getters first fetch the requestPacket field and then call
 * a method on it. On a ReflectionException, the catching getters log a warning only when the
 * exception is not marked cached, then return a fallback (an empty string, null or 0) instead of
 * throwing. Header reads go through populateHeaders or getter chains, and addHeader writes a
 * header by replacing the private paramsMap of the request's headers object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs reflective runtime invocations on Mule HTTP request objects.
 */
@SuppressWarnings("unchecked")
public class MuleHttpReflectorUtils implements MuleConstants {

    private MuleHttpReflectorUtils() {
        // prevent instantiation of utils class.
    }

    /**
     * Calls getMethod directly on the request object, not on its packet; a failure yields an empty
     * string rather than the null returned by the other string getters.
     */
    protected static String getHTTPMethod(IADLogger logger, Object requestObject) {
        try {
            return (String) ReflectionUtility.invokeMethod(requestObject, "getMethod");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting HttpMethod " + e.getMessage(), e.getCause());
            }
            return "";
        }
    }

    protected static String getUri(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            return (String) ReflectionUtility.invokeMethod(requestPacket, "getRequestURI");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting RequestURI " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    protected static String getScheme(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            // The Boolean result is unboxed in the test: true maps to https and false to http.
            Boolean isSecure = (Boolean) ReflectionUtility.invokeMethod(requestPacket, "isSecure");
            if (!isSecure) {
                return MULE_SCHEME_HTTP;
            }
            return MULE_SCHEME_HTTPS;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting scheme " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    /**
     * Returns the contentLength field as an int. A Long is narrowed with intValue, so 512L gives
     * 512, while values above Integer.MAX_VALUE keep only their low 32 bits. Any other non-null
     * value is cast to Integer, and a failed read yields 0.
     */
    protected static int getContentLength(IADLogger logger, Object requestObject) {
        Object contentLength = null;
        try {
            contentLength = ReflectionUtility.getField(requestObject, "contentLength", true);
            if (ReflectionUtility.isInstance(Long.class, contentLength)) {
                return ((Long) contentLength).intValue();
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting content length " + e.getMessage(), e.getCause());
            }
        }

        // Reached when the field was not a Long or reading it failed; in the failure case
        // contentLength was never assigned, so the result is 0.
        return contentLength != null ? (Integer) contentLength : 0;
    }

    protected static String getLocalAddress(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            return (String) ReflectionUtility.invokeMethod(requestPacket, "getLocalAddress");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting local address " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    protected static int getLocalPort(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            Integer port = (Integer) ReflectionUtility.invokeMethod(requestPacket, "getLocalPort");
            // A null port from the packet is reported as 0, the same value returned on failure, so
            // callers cannot tell the two cases apart.
            return port != null ? port : 0;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting local port " + e.getMessage(), e.getCause());
            }

            return 0;
        }
    }

    protected static String getRemoteAddress(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            // The value comes from the packet's getRemoteHost method.
            return (String) ReflectionUtility.invokeMethod(requestPacket, "getRemoteHost");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting remote address " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    protected static int getRemotePort(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            Integer port = (Integer) ReflectionUtility.invokeMethod(requestPacket, "getRemotePort");
            // Same null-to-0 rule as getLocalPort.
            return port != null ? port : 0;
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting remote port " + e.getMessage(), e.getCause());
            }

            return 0;
        }
    }

    protected static String getQueryString(IADLogger logger, Object requestObject) {
        try {
            Object requestPacket = ReflectionUtility.getField(requestObject, REQUEST_PACKET_FIELD, true);
            return (String) ReflectionUtility.invokeMethod(requestPacket, "getQueryString");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error getting query string " + e.getMessage(), e.getCause());
            }
            return null;
        }
    }

    /**
     * Builds a new map from header name to comma-joined values; the map is empty, never null, when
     * the request has no headers or reflection fails before the first header is read.
     */
    protected static Map<String, String> getHeaderMap(IADLogger logger, Object requestObject) {

        Map<String, String> headerValuesMap = new HashMap<String, String>();
        populateHeaders(logger, headerValuesMap, requestObject, "getHeaderNames", "getHeaderValues");

        if (headerValuesMap.isEmpty()) {
            logger.debug("Could not retrieve headers().names() and getHeaderValues()");
        }

        return headerValuesMap;
    }

    /**
     * Asks the request for its set of header names, then calls the values getter with each name as
     * a single String argument and stores the returned list joined into one comma-separated
     * string; for example, Accept with two values becomes one entry. Names whose values come back
     * null are skipped, and a failure partway through keeps the entries already added.
     */
    private static void populateHeaders(IADLogger logger, Map<String, String> headerValuesMap, Object requestObject,
                                        String headerNamesGetter, String headerValuesGetter) {
        try {
            Object headersObj = ReflectionUtility.invokeMethod(requestObject, headerNamesGetter);

            if (headersObj != null) {
                Set<String> headers = (Set<String>) headersObj;
                Class[] argTypes = Types.STRING_CLASS_ARRAY;

                for (String header : headers) {
                    Object[] argValues = { header };
                    Object valuesObj =
                        ReflectionUtility.invokeMethod(requestObject, headerValuesGetter, argTypes, argValues);
                    if (valuesObj != null) {
                        List<String> values = (List<String>) valuesObj;
                        String commaSepValues = StringOperations.convertToCommaSeparateString(values);
                        headerValuesMap.put(header, commaSepValues);
                    }
                }
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error in retrieving headers " + e.getMessage(), e.getCause());
            }
        }
    }

    /**
     * Evaluates the getter-chain constant against the request, reading the singularityheader value
     * through getHeaderValue with that name as its argument.
     */
    public static String getCorrelationHeader(Object requestObject) {
        return (String) ReflectionUtility
            .invokeSimpleGetterRecursiveWithString(requestObject, CORRELATION_HEADER_GETTER_CHAIN);
    }

    public static String getTraceparentHeader(Object requestObject) {
        return (String) ReflectionUtility
                .invokeSimpleGetterRecursiveWithString(requestObject, TRACEPARENT_HEADER_GETTER_CHAIN);
    }

    public static String getTracestateHeader(Object requestObject) {
        return (String) ReflectionUtility
                .invokeSimpleGetterRecursiveWithString(requestObject, TRACESTATE_HEADER_GETTER_CHAIN);
    }

    /**
     * The three add methods fix the header name and delegate to addHeader with a single value.
     */
    public static void addCorrelationHeader(IADLogger logger, Object request, String header) {
        addHeader(logger, request, "singularityheader", header);
    }

    public static void addTraceparentHeader(IADLogger logger, Object request, String header) {
        addHeader(logger, request, "traceparent", header);
    }

    public static void addTracestateHeader(IADLogger logger, Object request, String header) {
        addHeader(logger, request, "tracestate", header);
    }

    /**
     * Inserts one header by copying the private paramsMap of the request's headers field into a
     * new LinkedHashMap, putting a one-element list under headerName, and writing the copy back.
     * An existing entry with the same name is replaced, not appended to; for example, adding
     * traceparent over two old values leaves one value. The copied entries keep their iteration
     * order, and a new name goes last.
     */
    public static void addHeader(IADLogger logger, Object request, String headerName, String header) {
        // Get the header names from the request
        try {
            // The names are fetched only to detect a request without headers; if the call returns
            // null, the method returns without changing anything.
            Object headerNames = ReflectionUtility.invokeMethod(request, "getHeaderNames");

            if (headerNames == null) {
                logger.debug("Headers object was null for Mule HTTP Exit");
                return;
            }

            // Put to the params map, of which paramsMap is a private field of the headers object
            Object mockParameterMap = ReflectionUtility.getField(request, "headers", true);
            Map<String, LinkedList<String>> paramsMap = (Map<String, LinkedList<String>>) ReflectionUtility.getField(mockParameterMap, HEADER_PARAMS_MAP, true);
            Map<String, LinkedList<String>> newParamsMap = new LinkedHashMap<String, LinkedList<String>>(paramsMap);
            LinkedList<String> headerValues = new LinkedList<>();
            headerValues.add(header);
            newParamsMap.put(headerName, headerValues);

            // Writing a new map back, rather than putting into the existing one, leaves the
            // original map object unmodified.
            ReflectionUtility.setField(mockParameterMap, HEADER_PARAMS_MAP, newParamsMap, true);
        } catch (ReflectionException e) {
            if (!e.isCached()) { logger.error("Error occurred in decorating Mule HTTP Exit request object", e); }
        } catch (Exception e) {
            // Any other exception, such as a failed cast of paramsMap, is logged every time it
            // occurs, whereas a ReflectionException is logged only when it is not cached.
            logger.error("Error occurred in decorating Mule HTTP Exit request object", e);
        }
    }
}
