/*
 * Answers the agent's generic HTTP request questions for a Mule request object, passing most reads
 * to MuleHttpReflectorUtils together with this class's logger. Header access is the hub:
 * getHeader, getHeaders, getCookies, getSessionObject, getSessionObjectIfString and getAttribute
 * all read the header map that getHeaderMap fetches. getURL is put together from getScheme,
 * getHost, getPort and getURI. Servlet ideas with no counterpart here, such as session ID,
 * parameters, context path and remote user, return null, an empty string or an empty set. No
 * per-request state is kept; the only field is the static logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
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
public class MuleHttpRequestReflector implements IHttpRequestReflector, MuleConstants {

    /**
     * Shared by every instance and handed to each MuleHttpReflectorUtils call made by this class.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.http.MuleHttpRequestReflector");
    @Inject
    public MuleHttpRequestReflector() {

    }

    @Override
    public String getSimpleClassName(Object invokedObject) {
        return invokedObject.getClass().getSimpleName();
    }

    @Override
    public String getClassName(Object invokedObject) {
        return invokedObject.getClass().getName();
    }

    @Override
    public String getServletName(Object invokedObject) {
        return "";
    }

    @Override
    public String getHTTPMethod(Object requestObject) {
        return MuleHttpReflectorUtils.getHTTPMethod(logger, requestObject);
    }

    @Override
    public String getURI(Object requestObject) {
        String uri = MuleHttpReflectorUtils.getUri(logger, requestObject);
        return uri;
    }

    @Override
    public String getURL(Object requestObject) {
        String host = getHost(requestObject);
        int port = getPort(requestObject);
        String uri = getURI(requestObject);
        String scheme = getScheme(requestObject);
        String url = scheme + "://" + host + (port != DEFAULT_HTTPS_PORT ? ":" + port : "") + uri;
        return url;
    }

    @Override
    public String getScheme(Object requestObject) {
        return MuleHttpReflectorUtils.getScheme(logger, requestObject);
    }

    @Override
    public String getSessionID(Object requestObject) {
        return null;
    }

    @Override
    public String getUserPrincipal(Object requestObject) {
        return null;
    }

    @Override
    public String getHost(Object requestObject) {
        // The host is the local address the request came in on, the same value that getLocalAddr
        // returns.
        return MuleHttpReflectorUtils.getLocalAddress(logger, requestObject);
    }

    @Override
    public int getPort(Object requestObject) {
        return MuleHttpReflectorUtils.getLocalPort(logger, requestObject);
    }

    @Override
    public int getContentLength(Object requestObject) {
        return MuleHttpReflectorUtils.getContentLength(logger, requestObject);
    }

    @Override
    public String[] getParameterValues(Object requestObject, String name) {
        return null;
    }

    @Override
    public Set<String> getParamNames(Object requestObject) {
        return null;
    }

    @Override
    public Map<String, String[]> getParamMap(Object requestObject) {
        return null;
    }

    @Override
    public String getRemoteUser(Object requestObject) {
        return null;
    }

    @Override
    public String getLocalAddr(Object requestObject) {
        return MuleHttpReflectorUtils.getLocalAddress(logger, requestObject);
    }

    @Override
    public int getLocalPort(Object requestObject) {
        return MuleHttpReflectorUtils.getLocalPort(logger, requestObject);
    }

    @Override
    public String getRemoteAddr(Object requestObject) {
        return MuleHttpReflectorUtils.getRemoteAddress(logger, requestObject);
    }

    @Override
    public int getRemotePort(Object requestObject) {
        return MuleHttpReflectorUtils.getRemotePort(logger, requestObject);
    }

    @Override
    public String getPathInfo(Object requestObject) {
        return "";
    }

    @Override
    public String getContextPath(Object requestObject) {
        return null;
    }

    @Override
    public String getQueryString(Object requestObject) {
        return MuleHttpReflectorUtils.getQueryString(logger, requestObject);
    }

    @Override
    public String getServletPath(Object requestObject) {
        return null;
    }

    @Override
    public List<RequestCookie> getCookies(Object requestObject) {
        Map<String, RequestCookie> cookieMap = null;
        // Only the "Cookie" header is read, through getHeader, so its exact-case lookup and then
        // its lower-case lookup both apply.
        String cookieString = getHeader(requestObject, "Cookie");
        if (!StringOperations.isEmpty(cookieString)) {

            // Commas become semicolons before decoding, so a value such as "a=1, b=2" is decoded
            // as if it were "a=1; b=2".
            cookieString = cookieString.replace(',', ';');
            cookieMap =  CookieUtility.decode(cookieString);
        }

        // The result is null, not an empty list, when there is no Cookie header or decoding gave
        // no map.
        if (cookieMap != null) {
            return new ArrayList<RequestCookie>(cookieMap.values());
        }
        return null;
     }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {

        // Splits the one value from getHeader on commas, so for example "gzip, br" becomes two
        // entries of the enumeration.
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    @Override
    public String getHeader(Object requestObject, String headerName) {
        Map<String, String> headerMap = getHeaderMap(requestObject);

        // The exact name is tried first. On a miss the lower-cased name is tried, so
        // "Content-Type" also finds a "content-type" key. A key stored in any other mixed case is
        // not found.
        String headerValue = headerMap.get(headerName);
        if(headerValue == null && headerName != null)
        	headerValue = headerMap.get(headerName.toLowerCase());

        return headerValue != null ? headerValue : null;
    }


    /**
     * Fetched again from the request on every call, because nothing in this class caches the map
     * between header reads.
     */
    private Map<String, String> getHeaderMap(Object requestObject) {
        return MuleHttpReflectorUtils.getHeaderMap(logger, requestObject);
    }

    @Override
    public List<String> getHeaderNames(Object requestObject) {

        // The key set is copied into a new list, so callers can change that list without touching
        // the header map.
        return new ArrayList<String>(getHeaderMap(requestObject).keySet());
    }

    @Override
    public String getSessionObject(Object requestObject, String sessionKey) {
        // The session key is looked up as a header name, with the same case fallback that
        // getHeader uses.
        return getHeader(requestObject, sessionKey);
    }

    @Override
    public String getAttribute(Object requestObject, String attrKey) {
        // Attributes are also read from headers. setAttribute below stores nothing, so a value
        // that is set is never read back here.
        return getHeader(requestObject, attrKey);
    }

    @Override
    public void setAttribute(Object requestObject, String name, Object value) {
        //NOP;
    }


    @Override
    public String getSessionObjectIfString(Object requestObject, String sessionKey) {
        return getHeader(requestObject, sessionKey);
    }

    @Override
    public Enumeration<String> getAllSessionKeysAsEnum(Object requestObject) {
        return null;
    }
    
    @Override
    public Map<String, String> getPostBackData(Object requestObject) {
    	return null;
    }

    public Set<String> getHttpParamNames(Object requestObject) {
        return Collections.emptySet();
    }
}
