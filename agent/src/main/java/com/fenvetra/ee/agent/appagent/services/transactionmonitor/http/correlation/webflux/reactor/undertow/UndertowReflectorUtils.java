/*
 * Reads HTTP request data from Undertow exchange objects and writes response headers, all through
 * reflection by method name or dotted getter path, so the class imports no Undertow types. Each
 * static helper takes the logger and a target object, invokes one named method or getter chain,
 * and turns any failure into a default: empty string for text, -1 for ports, 0 for content length,
 * and null for header and exchange objects. getRequestCookies builds on getHeader. The instance
 * methods apply getHeader to fixed header names and pull the exchange field out of a response,
 * which the other helpers can then read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.fenvetra.ee.agent.util.reflect.ReflectionUtility.invokeMethod;
import static com.fenvetra.ee.agent.util.reflect.ReflectionUtility.invokeSimpleGetterRecursiveWithString;
import static com.fenvetra.ee.agent.util.reflect.Types.STRING_CLASS_ARRAY;
import static com.fenvetra.ee.agent.util.reflect.Types.STRING_STRING_CLASS_ARRAY;

@Singleton
public class UndertowReflectorUtils {

    /**
     * Empty injectable constructor; the class holds no fields, so every instance behaves the same.
     */
    @Inject
    public UndertowReflectorUtils() {
    }

    /**
     * Two-step lookup: fetches the header map through getRequestHeaders, calls get(headerName) on
     * it, then calls peek() on that result to take a single value. If get fails the method returns
     * null at once. If only peek fails, the object returned by get is kept and its toString is
     * returned instead.
     */
    static String getHeader(IADLogger logger, Object request, String headerName) {

        Object headerMap = getRequestHeaders(logger, request);
        Object header = null;

        try {
            header = invokeMethod(headerMap, "get", STRING_CLASS_ARRAY, new Object[]{headerName});
        } catch (ReflectionException e) {
            // Logging is skipped when the exception reports isCached as true; the same guard
            // appears in every catch in this class.
            if (!e.isCached()) {
                logger.debugParams("Unable to get header {} from request", new Object[]{headerName});
            }
            return null;
        }

        try {
            header = invokeMethod(header, "peek");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to get header {} from request", new Object[]{headerName});
            }
        }

        return (header != null) ? (header.toString()) : null;
    }

    /**
     * Returns whatever getRequestHeaders yields, or null when the reflective call fails, and
     * getHeader passes that value straight on to its own get call.
     */
    static Object getRequestHeaders(IADLogger logger, Object request) {

        Object requestHeaders = null;
        try {
            requestHeaders = invokeMethod(request, "getRequestHeaders");
        } catch (ReflectionException e) {

            if (!e.isCached()) {
                logger.debug("Unable to get request headerMap", e);
            }
        }

        return requestHeaders;
    }

    static String getURI(IADLogger logger, Object request) {

        String uri = null;
        try {
            uri = (String) invokeMethod(request, "getRequestURI");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve URI from request", e);
            }
        }

        // The empty-string default lets callers compare or concatenate without a null check; URL,
        // scheme, host, HTTP method and query string follow the same rule.
        return uri != null ? uri : "";
    }

    static String getURL(IADLogger logger, Object request) {

        String url = null;
        try {
            url = (String) invokeMethod(request, "getRequestURL");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve URL from request", e);
            }
        }

        return url != null ? url : "";
    }

    static String getScheme(IADLogger logger, Object request) {

        String scheme = null;
        try {
            scheme = (String) invokeMethod(request, "getRequestScheme");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve Scheme from request", e);
            }
        }

        return scheme != null ? scheme : "";
    }

    static String getHost(IADLogger logger, Object request) {

        String host = null;
        try {
            host = (String) invokeMethod(request, "getHostName");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve HostName from request", e);
            }
        }

        return host != null ? host : "";
    }

    static int getPort(IADLogger logger, Object request) {

        Integer port = null;

        try {
            port = (Integer) invokeMethod(request, "getHostPort");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to retrieve port from request", e);
            }
        }

        // -1 marks an unknown port because 0 and above are real port numbers; getLocalPort and
        // getRemotePort use the same marker.
        return port != null ? port : -1;
    }

    static String getHTTPMethod(IADLogger logger, Object request) {

        Object httpMethod = null;
        try {
            httpMethod = invokeMethod(request, "getRequestMethod");
        } catch (ReflectionException e) {

            if (!e.isCached()) {
                logger.debug("Unable to retrieve http method from request", e);
            }
        }

        // The method value is turned into text with toString, so a non-String return type still
        // yields its name.
        return httpMethod != null ? httpMethod.toString() : "";
    }

    static String getLocalAddr(IADLogger logger, Object request) {

        // The dotted string names a chain of no-argument getters read from the request: the
        // connection, then its local address, then that address's getAddress result. A null result
        // is treated as failure and is logged on every call, because no exception and no cached
        // flag are involved here.
        Object localAddress = invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getAddress()");

        if (localAddress == null) {
            logger.debug("Unable to get local address.");
        }

        return (localAddress != null) ? localAddress.toString() : "";
    }

    static int getLocalPort(IADLogger logger, Object request) {
        Integer localPort = (Integer) invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getPort()");

        if (localPort == null) {
            logger.debug("Unable to get local port");
        }

        return (localPort != null) ? localPort : -1;
    }

    /**
     * Same chain shape as getLocalAddr but through getPeerAddress, so it reads the other end of
     * the connection; the port variant below does the same with getPort.
     */
    static String getRemoteAddr(IADLogger logger, Object request) {
        Object remoteAddress = invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getAddress()");

        if (remoteAddress == null) {
            logger.debug("Unable to get remote address");
        }

        return (remoteAddress != null) ? remoteAddress.toString() : "";
    }

    static int getRemotePort(IADLogger logger, Object request) {
        Integer remotePort = (Integer) invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getPort()");

        if (remotePort == null) {
            logger.debug("Unable to get remote port");
        }

        return (remotePort != null) ? remotePort : -1;
    }

    static String getQueryString(IADLogger logger, Object request) {

        String queryString = null;
        try {
            queryString = (String) invokeMethod(request, "getQueryString");
        } catch (ReflectionException e) {

            if (!e.isCached()) {
                logger.debug("Unable to retrieve http method from request", e);
            }
        }

        return queryString != null ? queryString : "";
    }

    static int getContentLength(IADLogger logger, Object request) {

        Long contentLength = null;
        try {
            contentLength = (Long) invokeMethod(request, "getRequestContentLength");
        } catch (ReflectionException e) {

            if (!e.isCached()) {
                logger.debug("Unable to get content length", e);
            }
        }

        // The Long is narrowed with intValue, so a length above Integer.MAX_VALUE wraps:
        // 2147483648 becomes -2147483648. A failed call gives 0.
        return (contentLength != null) ? contentLength.intValue() : 0;
    }

    /**
     * Parses the raw Cookie request header with CookieUtility.decode and returns the decoded
     * cookie values; a null or empty header skips parsing. The result is always a new mutable
     * list, empty rather than null.
     */
    static List<RequestCookie> getRequestCookies(IADLogger logger, Object request) {

        Map<String, RequestCookie> cookieMap = null;
        String cookieString = getHeader(logger, request, "Cookie");

        if (!StringOperations.isEmpty(cookieString)) {
            cookieMap = CookieUtility.decode(cookieString);
        }

        return (cookieMap != null) ?
                new ArrayList<RequestCookie>(cookieMap.values()) : new ArrayList<RequestCookie>();
    }

    /**
     * Calls getHeaders on the response object; its result is the target that addResponseHeader
     * expects, and it is null when the call fails.
     */
    static Object getResponseHeaders(IADLogger logger, Object response) {

        Object responseHeaders = null;
        try {
            responseHeaders = invokeMethod(response, "getHeaders");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get response headers", e);
            }
        }

        return responseHeaders;
    }

    /**
     * Calls add(key, value) on the header object; a failure is logged at debug and swallowed, so
     * the caller gets no sign that the header was not set.
     */
    static void addResponseHeader(IADLogger logger, Object headers, String key, String value) {

        try {
            invokeMethod(headers, "add", STRING_STRING_CLASS_ARRAY, new Object[]{key, value});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to add {} header to response", new Object[]{key});
            }
        }
    }

    /**
     * Instance wrappers over getHeader with fixed names: the correlation header here, then the W3C
     * trace-context traceparent and tracestate headers.
     */
    String getCorrelationHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "singularityheader");
    }

    String getTraceparentHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "traceparent");
    }

    String getTracestateHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "tracestate");
    }

    /**
     * Reads the field named exchange directly from the response object instead of calling a
     * getter. A null field and a failed read both end in a null return, but they produce different
     * debug messages.
     */
    Object getExchangeFromResponse(IADLogger logger, Object response) {

        Object exchange = null;

        try {
            exchange = ReflectionUtility.getField(response, "exchange");

            if (exchange == null) {
                logger.debug("exchange(request) object is null.");
            }
        } catch (ReflectionException e) {

            if (!e.isCached()) {
                logger.debug("Unable to retrieve exchange(request) from response.", e);
            }
        }

        return exchange;
    }
}
