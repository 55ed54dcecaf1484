/*
 * Reads HTTP request details from Micronaut request objects through reflection alone, with no
 * Micronaut types imported, and writes correlation headers back into them. Most getters call a
 * chain of no-argument methods through ReflectionUtility, such as getServerAddress and then
 * getHostName. They turn a null request or a ReflectionException into a fallback of null, -1, an
 * empty string or an empty collection. Composite values build on the simple getters: getURL joins
 * getScheme, getHost, getPort and getURI, and header-based lookups such as getAttribute,
 * getSessionObject and the trace header getters all go through getHeader. The class keeps no
 * per-request state in fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautHttpRequestReflector implements IHttpRequestReflector {
    /**
     * Returned unchanged by getServletName whatever request is passed.
     */
    private final static String SERVLET_NAME = "Micronaut Netty Servlet";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpRequestReflector");


    /**
     * Takes no dependencies; MicronautHttpRequestReflector_Factory also builds instances by
     * calling this constructor directly.
     */
    @Inject
    public MicronautHttpRequestReflector() {}

    @Override
    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    @Override
    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    @Override
    public String getServletName(Object invokedObject) {
        return SERVLET_NAME;
    }

    @Override
    public String getHost(Object request) {
        // Host and port come from the request's server address (getServerAddress), not from any
        // Host header.
        return getLocalAddr(request);
    }

    @Override
    public int getPort(Object request) {
        return getLocalPort(request);
    }

    @Override
    public int getContentLength(Object request) {
        // A missing or empty Content-Length header yields 0; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException, which this method does not catch.
        String contentLength = getHeader(request, "Content-Length");
        if (StringOperations.isEmpty(contentLength)) {
            return 0;
        }
        return Integer.parseInt(contentLength);
    }

    @Override
    public String getURI(Object request) {
        if (request == null) {
            logger.debug("Request is null so cannot get URI string");
            return null;
        }
        try {
            Object uriObject = ReflectionUtility.invokeSimpleGetter(request, "getUri");
            String uri = String.valueOf(uriObject);
            int queryIndex;
            // Drops the query string so only the path remains, for example "/orders?id=7" becomes
            // "/orders"; getQueryString returns the other half.
            if(uri != null && (queryIndex = uri.indexOf("?")) != -1){
                uri = uri.substring(0, queryIndex);
            }
            return uri;
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() is false are logged at error level; the rest pass
            // silently, and in both cases null is returned.
            if(!e.isCached()) {
                logger.error("Failed to invoke reflection to get URI", e);
            }
        }
        return null;
    }

    @Override
    public String getURL(Object request) {
        if (request == null) {
            logger.debug("Cannot get URL as request is null");
            return null;
        }

        // Each part is looked up separately, so a failed lookup appears inside the URL as text
        // such as "null" or ":-1" instead of stopping the build.
        String host = getHost(request);
        int port = getPort(request);
        String uri = getURI(request);
        String scheme = getScheme(request);

        return scheme + "://" + host + (port != 80 ? ":" + port : "") + uri;
    }

    @Override
    public String getScheme(Object request) {
        if (request == null) {
            logger.debug("Request is null, failed to get scheme");
            return "";
        }

        try {
            // The unboxing cast needs isSecure to return a non-null Boolean; true maps to "https"
            // and false to "http", while an empty string stands for a null request or a reflection
            // failure.
            boolean secure = (boolean) ReflectionUtility.invokeSimpleGetter(request, "isSecure");
            return secure ? "https" : "http";
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get scheme due to reflection error", e);
            }
        }
        return "";
    }

    /**
     * Session ID, user principal and remote user are not read from this request type and always
     * come back null.
     */
    @Override
    public String getSessionID(Object request) {
        return null;
    }

    @Override
    public String getUserPrincipal(Object request) {
        return null;
    }

    @Override
    public String getHTTPMethod(Object request) {
        try {
            // Calls getMethod() and then name() on its result, giving a name such as "GET"; a null
            // result or a reflection failure gives an empty string.
            Object methodObject = ReflectionUtility.invokeSimpleGetterRecursive(request, new String[]{"getMethod", "name"});
            if (methodObject != null) {
                return methodObject.toString();
            }
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get http method", e);
            }
        }
        return "";
    }

    @Override
    public String getRemoteUser(Object request) {
        return null;
    }

    @Override
    public String getLocalAddr(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get local address");
            return null;
        }
        try {
            // Takes the host name of the address from getServerAddress; the cast expects
            // getHostName to return a String, and null stands for a null request or a failed
            // lookup.
            return (String) ReflectionUtility.invokeSimpleGetterRecursive(request, new String[]{"getServerAddress", "getHostName"});
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get local address", e);
            }
            return null;
        }
    }

    @Override
    public int getLocalPort(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get local port");
            return -1;
        }
        try {
            // Port of the server address; -1 signals a null request or a failed lookup, which
            // getURL then prints as ":-1".
            return (int) ReflectionUtility.invokeSimpleGetterRecursive(request, new String[]{"getServerAddress", "getPort"});
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get local port", e);
            }
            return -1;
        }
    }

    @Override
    public String getRemoteAddr(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get remote address");
            return null;
        }
        try {
            // Same chain as getLocalAddr but on getRemoteAddress, giving the peer's host name;
            // createHttpHost builds its host from this value.
            return (String) ReflectionUtility.invokeSimpleGetterRecursive(request, new String[]{"getRemoteAddress", "getHostName"});
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get remote address", e);
            }
            return null;
        }
    }

    @Override
    public int getRemotePort(Object request) {
        if (request == null) {
            logger.debug("Request is null, so cannot get remote port");
            return -1;
        }
        try {
            return (int) ReflectionUtility.invokeSimpleGetterRecursive(request, new String[]{"getRemoteAddress", "getPort"});
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get remote port", e);
            }
            return -1;
        }
    }

    /**
     * Path info and servlet path have no counterpart here and are always empty strings.
     */
    @Override
    public String getPathInfo(Object request) {
        return "";
    }

    @Override
    public String getContextPath(Object request) {
        // The context path is the whole request path from getURI with the query removed, and it is
        // null in the same cases where getURI returns null.
        return getURI(request);
    }

    @Override
    public String getQueryString(Object request) {
        if (request == null) {
            logger.debug("Request is null so cannot get URI string");
            return "";
        }
        try {
            Object uriObject = ReflectionUtility.invokeSimpleGetter(request, "getUri");
            String uri = String.valueOf(uriObject);
            // Everything after the first '?' is the query, so "/orders?id=7&x=1" gives "id=7&x=1";
            // no '?' or a failure gives an empty string, never null.
            int queryIndex = uri.indexOf('?');
            if(queryIndex == -1){
                return "";
            }else {
                return uri.substring(queryIndex+1);
            }

        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to invoke reflection to get URI", e);
            }
        }
        return "";
    }

    @Override
    public String getServletPath(Object request) {
        return "";
    }

    /**
     * Request parameters are not parsed; all three parameter accessors return null.
     */
    @Override
    public String[] getParameterValues(Object request, String name) {
        return null;
    }

    @Override
    public Set<String> getParamNames(Object request) {
        return null;
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        return null;
    }

    @Override
    public List<RequestCookie> getCookies(Object request) {
        if (request == null) {
            logger.debug("Request is null, cannot get cookies");
            return CollectionHelper.emptySerializableList();
        }
        try {
            // getCookies().getAll() yields the cookie set, and each element is then read through
            // its getName, getValue, getPath, getMaxAge and isSecure methods.
            Set cookieSet = (Set) ReflectionUtility.invokeSimpleGetterRecursive(request,
                    new String[]{"getCookies", "getAll"});
            if(cookieSet == null){
                if(logger.isTraceEnabled()){
                    logger.trace("Cookies are null from " + request);
                }
                return CollectionHelper.emptySerializableList();
            }

            Iterator iterator = cookieSet.iterator();
            List<RequestCookie> cookieList = new ArrayList<>(cookieSet.size());
            while (iterator.hasNext()){
                Object cookie = iterator.next();
                String name = (String) ReflectionUtility.invokeSimpleGetter(cookie, "getName");
                String value = (String) ReflectionUtility.invokeSimpleGetter(cookie, "getValue");
                String path = (String) ReflectionUtility.invokeSimpleGetter(cookie, "getPath");
                long maxAge = (long) ReflectionUtility.invokeSimpleGetter(cookie, "getMaxAge");
                boolean isSecure = (boolean) ReflectionUtility.invokeSimpleGetter(cookie, "isSecure");
                RequestCookie requestCookie = new RequestCookie(name, value);
                // The long max age from getMaxAge is narrowed to int by this cast.
                requestCookie.setMaxAge((int) maxAge);
                requestCookie.setPath(path);
                requestCookie.setSecure(isSecure);
                cookieList.add(requestCookie);
            }
            return cookieList;

        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get cookies", e);
            }
            return CollectionHelper.emptySerializableList();
        }
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // Splits the single value from getHeader on commas, so a header value "gzip, br" becomes
        // two entries.
        List<String> list = StringOperations.parseCommaSeparatedString(getHeader(request, headerName));
        return Collections.enumeration(list);
    }

    @Override
    public String getHeader(Object request, String headerName) {
        // A null name or request gives null without any reflection.
        if (request == null || headerName == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Cannot get header " + headerName + " from request " + request);
            }
            return null;
        }
        try {
            // Reaches the underlying Netty headers through getHeaders().getNettyHeaders() and
            // calls their get(CharSequence), which returns a single value; the cast expects a
            // String.
            Object headerMapObject = ReflectionUtility.invokeSimpleGetterRecursive(request,
                    new String[]{"getHeaders", "getNettyHeaders"});
            if(headerMapObject == null){
                logger.trace("Header map is null, so cannot get header");
                return null;
            }
            return (String) ReflectionUtility.invokeMethod(headerMapObject,
                    "get",
                    new Class[]{CharSequence.class},
                    new Object[]{headerName});
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get header for name " + headerName, e);
            }
            return null;
        }
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        Map<String, String> headerMap = getHeaderMap(request);
        // getHeaderMap returns an empty map rather than null when the lookup fails, so this yields
        // an empty list in that case.
        return new ArrayList<>(headerMap.keySet());
    }

    @Override
    public String getSessionObject(Object request, String sessionKey) {
        // Session objects and attributes are served from request headers of the same name.
        return getHeader(request, sessionKey);
    }

    @Override
    public String getSessionObjectIfString(Object request, String sessionKey) {
        return getHeader(request, sessionKey);
    }

    @Override
    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        return null;
    }

    @Override
    public Map<String, String> getPostBackData(Object request) {
        return null;
    }

    /**
     * Does nothing, so values passed here cannot be read back through getAttribute, which reads
     * headers.
     */
    @Override
    public void setAttribute(Object requestObject, String name, Object value) {
    }

    @Override
    public String getAttribute(Object request, String attributeKey) {
        return getHeader(request, attributeKey);
    }

    public String getCorrelationHeader(Object request) {
        // Correlation and W3C trace context headers are read under fixed lower-case names, the
        // same names the add methods below write.
        return getHeader(request, "singularityheader");
    }

    public String getTraceparentHeader(Object request) {
        return getHeader(request, "traceparent");
    }

    public String getTracestateHeader(Object request) {
        return getHeader(request, "tracestate");
    }

    private Map<String, String> getHeaderMap(Object request) {
        if (request == null) {
            logger.debug("Cannot get header map as request is null");
            return CollectionHelper.emptySerializableMap();
        }
        // Each header name maps to all of its values joined by convertToCommaSeparateString, so
        // two Accept values become one comma-separated string.
        Map<String, String> headerMap = new HashMap<>();

        try {
            Map<String, List<String>> map = (Map) ReflectionUtility.invokeSimpleGetterRecursive(request,
                    new String[]{"getHeaders", "asMap"});
            if(map == null){
                return headerMap;
            }
            // The loop uses no reflection, so a ReflectionException can only come from the asMap
            // lookup, and in that case the map is left empty.
            for (String key : map.keySet()) {
                List<String> values = map.get(key);
                String commaSeparatedValue = StringOperations.convertToCommaSeparateString(values);
                headerMap.put(key, commaSeparatedValue);
            }
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to get header map for request " + request, e);
            }
        }
        return headerMap;

    }

    /**
     * These wrappers write the correlation and trace context headers under the names that the
     * getters above read.
     */
    public void addCorrelationHeader(Object request, String headerValue) {
        addHeader(request, "singularityheader", headerValue);
    }
    
    public void addTraceparentHeader(Object request, String headerValue) {
        addHeader(request, "traceparent", headerValue);
    }

    public void addTracestateHeader(Object request, String headerValue) {
        addHeader(request, "tracestate", headerValue);
    }

    public void addHeader(Object request, String headerName, String headerValue) {
        if (request == null || headerName == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Cannot add header " + headerName + " to request " + request);
            }
            return;
        }
        try {
            // Reads the request's headers field directly instead of calling getHeaders, then calls
            // add(CharSequence, CharSequence) on it; a null field value means nothing is added.
            Object headers = ReflectionUtility.getField(request, "headers", true);

            if(headers == null){
                return;
            }
            Class<?>[] paramTypes = new Class[]{CharSequence.class, CharSequence.class};
            Object[] values = new Object[]{headerName, headerValue};
            ReflectionUtility.invokeMethod(headers, "add", paramTypes, values);
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to invoke add for correlation header", e);
            }
        }
    }

    public Object getRequestFromWrapper(Object requestWrapper) {
        if (requestWrapper == null) {
            logger.debug("Request wrapper is null, cannot get request");
            return null;
        }

        try {
            // Unwraps by calling the wrapper's no-argument get(); the result is null for a null
            // wrapper or a reflection failure.
            return ReflectionUtility.invokeMethod(requestWrapper, "get");
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to reflectively get the request", e);
            }
        }

        return null;
    }

    public HTTPHost createHttpHost(Object request) {
        if (request == null) {
            logger.debug("Cannot create http host as request is null");
            return null;
        }
        try {
            // Builds the host from the remote side: the remote host name, or "unknownhost" when it
            // is null, and the remote port, which is -1 if that lookup failed.
            String protocol = getScheme(request);
            String remoteAddress = getRemoteAddr(request);
            java.lang.String hostName = (remoteAddress != null) ? remoteAddress : "unknownhost";
            int remotePort = getRemotePort(request);
            int port = (remotePort != 0) ? remotePort : 0;
            if(logger.isTraceEnabled()){
                logger.trace("Host name is " + hostName + ", and port is " + port);
            }

            java.lang.String path = null;
            java.lang.String query = null;

            // The cast requires getUri to return a java.net.URI; getPath and getQuery give its
            // decoded parts, and both stay null when getUri returns null.
            URI uri = (URI) ReflectionUtility.invokeSimpleGetter(request, "getUri");

            if (uri != null) {
                path = uri.getPath();
                query = uri.getQuery();
                if(logger.isTraceEnabled()){
                    logger.trace("Path is " + path + ", and query is " + query);
                }
            }
            return new HTTPHost(protocol, hostName, port, path, query);

        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Failed to use reflection to get host and port info", e);
            }
        }
        return null;
    }

}
