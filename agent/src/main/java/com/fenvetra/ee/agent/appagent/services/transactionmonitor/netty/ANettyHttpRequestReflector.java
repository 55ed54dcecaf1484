/*
 * Answers IHttpRequestReflector queries for requests whose only data comes from headers and
 * cookies. Accessors with nothing to read return fixed defaults: empty strings, -1 for ports, 0
 * for content length, empty arrays or sets, or null. Header and cookie lookups go through two
 * abstract hooks, getHeaderMap and fetchCookies, which subclasses implement for their request
 * type. getHeader falls back from headers to cookies, and session-object and attribute reads all
 * go through getHeader, so a session key or attribute name is looked up as a header name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ANettyHttpRequestReflector implements IHttpRequestReflector {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.NettyHttpRequestReflector");
    private final static String EMPTY_STRING = "";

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
        return EMPTY_STRING;
    }

    @Override
    public String getHost(Object request) {
        return EMPTY_STRING;
    }

    /**
     * -1 marks a port as unknown, and the local and remote port accessors use the same value.
     */
    @Override
    public int getPort(Object request) {
        return -1;
    }

    @Override
    public int getContentLength(Object request) {
        return 0;
    }

    @Override
    public String getURL(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getScheme(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getSessionID(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getUserPrincipal(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getRemoteUser(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getLocalAddr(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public int getLocalPort(Object request) {
        return -1;
    }

    @Override
    public String getRemoteAddr(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public int getRemotePort(Object request) {
        return -1;
    }

    @Override
    public String getPathInfo(Object request) {
        return EMPTY_STRING;
    }

    /**
     * The context path is reported as the whole URI that getURI yields for the same request.
     */
    @Override
    public String getContextPath(Object request) {
        return getURI(request);
    }

    @Override
    public String getQueryString(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String getServletPath(Object request) {
        return EMPTY_STRING;
    }

    @Override
    public String[] getParameterValues(Object request, String param) {
        return new String[0];
    }

    @Override
    public Set<String> getParamNames(Object request) {
        return Collections.emptySet();
    }

    /**
     * Returns null rather than an empty map, unlike getParamNames.
     */
    @Override
    public Map<String, String[]> getParamMap(Object request) {
        return null;
    }

    @Override
    public List<RequestCookie> getCookies(Object request) {
        // Cookie values are copied into a new list; a null map from fetchCookies gives the shared
        // empty list.
        Map<String, RequestCookie> cookies = fetchCookies(logger, request);
        if (cookies != null) {
            return new ArrayList(cookies.values());
        } else {
            return (List<RequestCookie>) Collections.EMPTY_LIST;
        }
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // Splits the single combined header value with StringOperations.parseCommaSeparatedString
        // and enumerates the pieces.
        String headerValues = getHeader(request, headerName);
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(headerValues));
    }

    @Override
    public String getHeader(Object request, String headerKey) {
        // Looks up the exact key in the map from getHeaderMap. If the key is absent or maps to
        // null, a cookie with that name supplies the value, and null is returned when neither has
        // it.
        String headerValue = getHeaderMap(logger, request).get(headerKey);
        if (headerValue == null) {
            Map<String, RequestCookie> cookies = fetchCookies(logger, request);
            RequestCookie requestCookie = cookies.get(headerKey);
            if (requestCookie != null) {
                headerValue = requestCookie.getValue();
            }
        }

        return headerValue;
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        // Copies the names into a new list, so changing the list leaves the map untouched.
        return new ArrayList<String>(getHeaderMap(logger, request).keySet());
    }

    @Override
    public String getSessionObject(Object request, String key) {
        // Session data is read as a header or cookie with the same key.
        return getHeader(request, key);
    }

    @Override
    public String getSessionObjectIfString(Object request, String key) {
        return getHeader(request, key);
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
     * Does nothing, so values set here are not stored; getAttribute reads headers instead.
     */
    @Override
    public void setAttribute(Object requestObject, String name, Object value) {

    }

    @Override
    public String getAttribute(Object request, String name) {
        return getHeader(request, name);
    }

    /**
     * getHeader and getHeaderNames dereference this map directly, so it must not be null.
     */
    protected abstract Map<String, String> getHeaderMap(IADLogger logger, Object request);

    /**
     * getCookies accepts a null result and returns an empty list, while getHeader dereferences the
     * result when a header is absent.
     */
    protected abstract Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request);

    /**
     * Each trace-header hook receives this class's logger along with the request.
     */
    protected abstract String getCorrelationHeader(IADLogger logger, Object request);

    protected abstract String getTraceparentHeader(IADLogger logger, Object request);

    protected abstract String getTracestateHeader(IADLogger logger, Object request);
}
