/*
 * Answers the agent's HTTP request questions for Vert.x traffic by delegating to
 * VertxHttpReflectorUtils. Method, URI and headers are read from the request object passed in.
 * Scheme, local and remote address and port are read from a connection object stored per thread by
 * setServerConnection, so that call must come first on the same thread. URL, query string, content
 * length, cookies and the session and attribute lookups are derived from those two sources.
 * Servlet-only concepts such as parameters, sessions, principals and servlet path are answered
 * with null, empty strings or an empty set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxNettyHttpRequestReflector implements IHttpRequestReflector, VertxHttpConstants {
    /**
     * Passed to every VertxHttpReflectorUtils call made in this class.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxNettyHttpRequestReflector");
    /**
     * Written by setServerConnection; the address, port and scheme getters read the copy held for
     * the calling thread, so requests on different threads each see their own connection.
     */
    private final ThreadLocal<Object> serverConnection = new ThreadLocal<Object>();
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public VertxNettyHttpRequestReflector(VertxHttpReflectorUtils vertxHttpReflectorUtils) {
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
    }

    /**
     * Must run on the request's thread before any connection-based getter; a thread that never
     * called it passes null to the utils. The value is never removed here, so it stays with the
     * thread until the next call replaces it.
     */
    public void setServerConnection(Object invokedObject) {
        this.serverConnection.set(invokedObject);
    }

    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    @Override
    public String getServletName(Object invokedObject) {
        return "";
    }

    public String getHTTPMethod(Object requestObject) {
        return vertxHttpReflectorUtils.getHTTPMethod(logger, requestObject);
    }

    /**
     * Cuts everything from the first '?' on, so "/orders?id=7" becomes "/orders"; a null URI from
     * the utils is returned as null.
     */
    public String getURI(Object requestObject) {
        String uri = vertxHttpReflectorUtils.getUri(logger, requestObject);
        int queryIndex;
        if (uri != null && (queryIndex = uri.indexOf("?")) != -1) {
            uri = uri.substring(0, queryIndex);
        }

        return uri;
    }

    public String getURL(Object requestObject) {
        String host = getHost(requestObject);
        int port = getPort(requestObject);
        String uri = getURI(requestObject);
        String scheme = getScheme(requestObject);

        return scheme + "://" + host + (port != 80 ? ":" + port : "") + uri;
    }

    public String getScheme(Object requestObject) {
        return vertxHttpReflectorUtils.getScheme(logger, this.serverConnection.get());
    }

    public String getSessionID(Object requestObject) {
        return null;
    }

    public String getUserPrincipal(Object requestObject) {
        return null;
    }

    public String getHost(Object requestObject) {
        return getLocalAddr(requestObject);
    }

    public int getPort(Object requestObject) {
        return getLocalPort(requestObject);
    }

    /**
     * A missing or empty header yields 0; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException to the caller.
     */
    public int getContentLength(Object requestObject) {
        String contentLength = getHeader(requestObject, "Content-Length");
        if (StringOperations.isEmpty(contentLength)) {
            return 0;
        }
        return Integer.parseInt(contentLength);
    }

    public String[] getParameterValues(Object requestObject, String name) {
        return null;
    }

    public Set<String> getParamNames(Object requestObject) {
        return null;
    }

    public Map<String, String[]> getParamMap(Object requestObject) {
        return null;
    }

    public String getRemoteUser(Object requestObject) {
        return null;
    }

    public String getLocalAddr(Object requestObject) {
        return vertxHttpReflectorUtils.getLocalAddr(logger, this.serverConnection.get());
    }

    public int getLocalPort(Object requestObject) {
        return vertxHttpReflectorUtils.getLocalPort(logger, this.serverConnection.get());
    }

    public String getRemoteAddr(Object requestObject) {
        return	vertxHttpReflectorUtils.getRemoteAddr(logger, this.serverConnection.get());
    }

    public int getRemotePort(Object requestObject) {
        return vertxHttpReflectorUtils.getRemotePort(logger, this.serverConnection.get());
    }

    public String getPathInfo(Object requestObject) {
        return "";
    }

    public String getContextPath(Object requestObject) {
        return null;
    }

    /**
     * Returns the text after the first '?', so "/orders?id=7&x=1" gives "id=7&x=1"; with no '?' it
     * returns "".
     */
    public String getQueryString(Object requestObject) {
        String uri = vertxHttpReflectorUtils.getUri(logger, requestObject);
        int queryIndex = uri.indexOf('?');
        if(queryIndex == -1){
            return "";
        }
        return uri.substring(queryIndex+1, uri.length());
    }

    public String getServletPath(Object requestObject) {
        return null;
    }

    /**
     * Returns null both when the Cookie header is absent or empty and when CookieUtility.decode
     * yields null; otherwise it returns a new list of the decoded map's values.
     */
    public List<RequestCookie> getCookies(Object requestObject) {
        Map<String, RequestCookie> cookieMap = null;
        String cookieString = getHeader(requestObject, "Cookie");
        if (!StringOperations.isEmpty(cookieString)){
            // treat comma separated cookies the same as semicolon separated ones
            cookieString = cookieString.replace(',',';');
            cookieMap = CookieUtility.decode(cookieString);
        }
        if (cookieMap != null) {
            return new ArrayList<>(cookieMap.values());
        }
        return null;
    }

    /**
     * Splits the single stored value of the named header on commas, so a value of "a,b" yields two
     * entries.
     */
    public Enumeration<String> getHeaders(Object request, String headerName) {
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    /**
     * Exact-key lookup in the map the utils build for this request; each call asks the utils for
     * the map again.
     */
    public String getHeader(Object requestObject, String headerName) {
        return getHeaderMap(requestObject).get(headerName);
    }

    private Map<String, String> getHeaderMap(Object requestObject) {
        return this.vertxHttpReflectorUtils.getHeaderMap(logger, requestObject);
    }

    public List<String> getHeaderNames(Object requestObject) {
        return new ArrayList<String>(getHeaderMap(requestObject).keySet());
    }

    /**
     * Session values are looked up as request headers with the given key; getAttribute and
     * getSessionObjectIfString do the same, and setAttribute stores nothing for them to find.
     */
    public String getSessionObject(Object requestObject, String sessionKey) {
        return getHeader(requestObject, sessionKey);
    }

    public void setAttribute(Object requestObject, String name, Object object) {
    }

    public String getAttribute(Object requestObject, String attrKey) {
        return getHeader(requestObject, attrKey);
    }

    public String getSessionObjectIfString(Object requestObject, String sessionKey) {
        return getHeader(requestObject, sessionKey);
    }

    public Enumeration<String> getAllSessionKeysAsEnum(Object requestObject) {
        return null;
    }

    public Map<String, String> getPostBackData(Object requestObject) {
        return null;
    }

    public Set<String> getHttpParamNames() {
        return Collections.emptySet();
    }
}
