package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrieve contextual information about the executing HTTP request from a Spray instance
 */
public class SprayHttpRequestReflector implements IHttpRequestReflector{

    /**
     * A single shared reflector is used because it holds no per-request state; every request
     * object is passed in as an argument.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaSprayRequestReflector");

    private static final SprayHttpRequestReflector INSTANCE = new SprayHttpRequestReflector();

    public static SprayHttpRequestReflector getInstance() {
        return INSTANCE;
    }

    // MISC UTILS ------------------------------------------------------------

    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    public String getServletName(Object invokedObject) {
        return null;
    }

    /**
     * Host and port come from the spray request through HttpRequests, which takes the logger for
     * failures during reflection.
     */
    public String getHost(Object httpRequest) {
        return HttpRequests.getHost(logger, httpRequest);
    }

    public int getPort(Object httpRequest) {
        return HttpRequests.getPort(logger, httpRequest);
    }

    /**
     * Reads the content length from the Content-Length header
     *
     * This might not always be present
     *
     * @param request
     *          the spray.http.HttpRequest
     * @return the content length specified by the header, or 0 if not found
     */
    public int getContentLength(Object request) {
        // A missing or non-numeric Content-Length header yields 0, e.g. "abc" gives 0 and "512"
        // gives 512.
        return StringOperations.safeParseInteger(getHeader(request, "Content-Length"), 0);
    }

    public String getURI(Object request) {
        return HttpRequests.getUri(logger, request);
    }

    public String getURL(Object request) {
        return HttpRequests.getUrl(logger, request);
    }

    public String getScheme(Object request) {
        return HttpRequests.getScheme(logger, request);
    }

    /**
     * Spray has no servlet session or principal, so these servlet-style accessors return null and
     * callers must accept null.
     */
    public String getSessionID(Object request) {
        return null;
    }

    public String getUserPrincipal(Object request) {
        return null;
    }

    public String getHTTPMethod(Object httpRequest) {
        return HttpRequests.getMethod(logger, httpRequest);
    }

    public String getRemoteUser(Object request) {
        return null;
    }

    /**
     * Try to get the IP address from one or more headers
     */
    public String getRemoteAddr(Object request) {

        // try X-Forwared-For
        String addr = getHeader(request, "X-Forwarded-For");

        // Order of lookup is X-Forwarded-For, then Remote-Address, then X-Real-IP; the first
        // non-null header wins, and if all three are missing the result is null.
        if( addr == null ) {
            // next, try remote address
            addr = getHeader(request, "Remote-Address");
            if( addr != null ) {
                return addr;
            } else {
                // last, try X-Real-IP
                addr = getHeader(request, "X-Real-IP");
            }
        }

        return addr;
    }

    /**
     * Local address and port are taken from the request's own host and port, not from the socket.
     */
    public String getLocalAddr(Object request){
        return getHost(request);
    }

    public int getLocalPort(Object request){
        return getPort(request);
    }

    /**
     * -1 signals that the remote port is not available from a spray request.
     */
    public int getRemotePort(Object request){
        return -1;
    }


    /**
     * Get the path info for the request. This is a Servlet thing and is very specific to the Servlet spec
     *
     * @param request
     * @return null, this info doesn't exist in spray.io
     */
    public String getPathInfo(Object request){
        return null;
    }

    public String getContextPath(Object request){
        return null;
    }

    public String getQueryString(Object request){
        return HttpRequests.getQuery(logger, request);
    }

    public String getServletPath(Object request) {
        return null;
    }


    // PARAMETERS ------------------------------------------------------------

    public String[] getParameterValues(Object request, String name) {
        return HttpRequests.getParameterValues(logger, request, name);
    }

    public Set<String> getParamNames(Object request) {
        return HttpRequests.getParameterNames(logger, request);
    }

    /**
     * Callers must cope with a null map; only the names and values accessors return parameter
     * data.
     */
    public Map<String, String[]> getParamMap(Object request){
        return null;
    }


    // COOKIES ---------------------------------------------------------------

    public List<RequestCookie> getCookies(Object request) {
        return HttpRequests.getCookies(logger, request);
    }


    // HEADERS ---------------------------------------------------------------

    public Enumeration<String> getHeaders(Object request, String headerName) {
        // A single header value is split on commas, so "a, b" gives two entries; the exact
        // handling of a missing header depends on parseCommaSeparatedString.
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    public String getHeader(Object request, String headerName) {
        return HttpRequests.getHeaderValue(logger, request, headerName);
    }

    /**
     * Mimics the behavior of javax.servlet.http.HttpServletRequest#getHeaderNames
     *
     * @param request
     *          the request instance
     * @return all headers from the request
     */
    public List<String> getHeaderNames(Object request) {
        return HttpRequests.getHeaderNames(logger, request);
    }


    // SESSIONS --------------------------------------------------------------

    public String getSessionObject(Object request, String sessionKey) {
        return null;
    }

    public String getSessionObjectIfString(Object request, String sessionKey) {
        return null;
    }

    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        return null;
    }

    public Map<String, String> getPostBackData(Object request) {
        return null;
    }


    // REQUEST ATTRIBUTES ----------------------------------------------------

    public void setAttribute(Object requestObject, String name, Object value) {
        // do nothing
    }

    public String getAttribute(Object request, String attributeKey) {
        return null;
    }
}
