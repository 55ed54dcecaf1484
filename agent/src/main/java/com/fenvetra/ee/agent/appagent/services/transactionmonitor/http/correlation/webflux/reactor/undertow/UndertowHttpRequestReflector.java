/*
 * Reads request metadata from an Undertow request object for Spring WebFlux through the
 * IHttpRequestReflector contract. Values that come from the request, such as host, ports,
 * addresses, URI, URL, scheme, method, query string, cookies and single headers, are delegated to
 * UndertowReflectorUtils, and each call passes this class's logger. Every other contract method
 * returns a fixed value without touching the request: an empty string, "unknown", null, a new
 * empty collection, or nothing at all. Callers must therefore handle null from those methods.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * HTTPRequest reflector class used for Undertow in WebFlux. This mainly has all methods for
 * extracting meta-data information from http request object.
 */
@Singleton
public class UndertowHttpRequestReflector implements IHttpRequestReflector {

    private static final String UNKNOWN = "unknown";// The default user principal is unknown

    /**
     * Handed to every UndertowReflectorUtils call, so problems from those lookups are logged under
     * this class's logger name.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.UndertowHttpRequestReflector");

    @Inject
    public UndertowHttpRequestReflector(){}

    @Override
    public String getClassName(Object invokedObject) {
        // Calls getClass on the argument, so a null object throws NullPointerException here and in
        // getSimpleClassName.
        return invokedObject.getClass().getName();
    }

    @Override
    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    @Override
    public String getServletName(Object invokedObject) {
        // Empty string rather than null, as getSessionID also returns.
        return "";
    }

    @Override
    public String getHost(Object request) {
        return UndertowReflectorUtils.getHost(logger, request);
    }

    @Override
    public int getPort(Object request) {
        return UndertowReflectorUtils.getPort(logger, request);
    }

    @Override
    public int getContentLength(Object request) {
        return UndertowReflectorUtils.getContentLength(logger, request);
    }

    @Override
    public String getURI(Object request) {
        return UndertowReflectorUtils.getURI(logger, request);
    }

    @Override
    public String getURL(Object request) {
        return UndertowReflectorUtils.getURL(logger, request);
    }

    @Override
    public String getScheme(Object request) {
        return UndertowReflectorUtils.getScheme(logger, request);
    }

    @Override
    public String getSessionID(Object request) {
        return "";
    }

    @Override
    public String getUserPrincipal(Object request) {
        return UNKNOWN;
    }

    @Override
    public String getHTTPMethod(Object request) {
        return UndertowReflectorUtils.getHTTPMethod(logger, request);
    }

    @Override
    public String getRemoteUser(Object request) {
        // Always null, unlike getUserPrincipal, which returns "unknown".
        return null;
    }

    @Override
    public String getLocalAddr(Object request) {
     return UndertowReflectorUtils.getLocalAddr(logger, request);
    }

    @Override
    public int getLocalPort(Object request) {
        return UndertowReflectorUtils.getLocalPort(logger, request);
    }

    @Override
    public String getRemoteAddr(Object request) {
        return UndertowReflectorUtils.getRemoteAddr(logger, request);
    }

    @Override
    public int getRemotePort(Object request) {
        return UndertowReflectorUtils.getRemotePort(logger, request);
    }

    @Override
    public String getPathInfo(Object request) {
        // getPathInfo, getContextPath and getServletPath all return null, so code that
        // concatenates them must check for null first.
        return null;
    }

    @Override
    public String getContextPath(Object request) {
        return null;
    }

    @Override
    public String getQueryString(Object request) {
        // Returns the raw query string; getParameterValues below does not parse it and always
        // yields an empty array.
        return UndertowReflectorUtils.getQueryString(logger, request);
    }


    @Override
    public String getServletPath(Object request) {
        return null;
    }

    @Override
    public String[] getParameterValues(Object request, String name) {
        // A new zero-length array on each call, never null.
        return new String[]{};
    }

    @Override
    public Set<String> getParamNames(Object request) {
        // A new mutable empty set on each call, so a caller that adds to it affects nothing else;
        // getParamMap does the same with a map.
        return new HashSet<String>();
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        return new HashMap<String, String[]>();
    }

    @Override
    public List<RequestCookie> getCookies(Object request) {
        return UndertowReflectorUtils.getRequestCookies(logger, request);
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // Null here, while getHeaderNames returns an empty list; callers must treat the two cases
        // differently.
        return null;
    }

    @Override
    public String getHeader(Object request, String headerName) {
        // The only header lookup that reads the request; the name is passed through unchanged.
        return UndertowReflectorUtils.getHeader(logger, request, headerName);
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        // A new mutable empty list on each call.
        return new ArrayList<>();
    }



    @Override
    public String getSessionObject(Object request, String sessionKey) {
        // The session and attribute getters in this class all return null for every key.
        return null;
    }

    @Override
    public String getSessionObjectIfString(Object request, String sessionKey) {
        return null;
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
     * Has no effect, so a later getAttribute call still returns null.
     */
    @Override
    public void setAttribute(Object requestObject, String name, Object value) {
        // Not Implemented
    }

    @Override
    public String getAttribute(Object request, String attributeKey) {
        return null;
    }


}
