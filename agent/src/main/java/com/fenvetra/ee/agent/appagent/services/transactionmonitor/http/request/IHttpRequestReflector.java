/*
 * Reads HTTP request data from a request passed as an untyped first argument on every call, so an
 * implementation needs no request of its own and no compile-time servlet types. It covers
 * addresses, ports, paths, parameters, cookies, headers, session entries and attributes, and it
 * has one write operation, setAttribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHttpRequestReflector {

    String getClassName(Object invokedObject);

    String getSimpleClassName(Object invokedObject);

    String getServletName(Object invokedObject);

    String getHost(Object invokedObject);

    int getPort(Object invokedObject);

    int getContentLength(Object invokedObject);

    String getURI(Object invokedObject);

    String getURL(Object invokedObject);

    String getScheme(Object invokedObject);

    String getSessionID(Object invokedObject);

    String getUserPrincipal(Object invokedObject);

    String getHTTPMethod(Object invokedObject);

    String getRemoteUser(Object invokedObject);

    String getLocalAddr(Object invokedObject);

    int getLocalPort(Object invokedObject);

    String getRemoteAddr(Object invokedObject);

    int getRemotePort(Object invokedObject);

    String getPathInfo(Object invokedObject);

    String getContextPath(Object invokedObject);

    String getQueryString(Object invokedObject);

    String getServletPath(Object invokedObject);

    /**
     * Parameters are exposed in three forms: the values for one name, the set of all names, and
     * the whole map from name to value arrays.
     */
    String[] getParameterValues(Object invokedObject, String paramName);

    Set<String> getParamNames(Object invokedObject);

    Map<String, String[]> getParamMap(Object invokedObject);

    List<RequestCookie> getCookies(Object invokedObject);

    /**
     * getHeaders returns every value for a name as an Enumeration, while getHeader returns a
     * single String.
     */
    Enumeration<String> getHeaders(Object invokedObject, String headerName);

    String getHeader(Object invokedObject, String headerName);

    List<String> getHeaderNames(Object invokedObject);

    /**
     * Session entries come back as String from getSessionObject, getSessionObjectIfString and
     * getAllSessionKeysAsEnum, which returns the key names.
     */
    String getSessionObject(Object invokedObject, String key);

    String getSessionObjectIfString(Object invokedObject, String key);

    Enumeration<String> getAllSessionKeysAsEnum(Object invokedObject);

    Map<String, String> getPostBackData(Object invokedObject);

    void setAttribute(Object invokedObject, String key, Object value);

    String getAttribute(Object invokedObject, String key);

}
