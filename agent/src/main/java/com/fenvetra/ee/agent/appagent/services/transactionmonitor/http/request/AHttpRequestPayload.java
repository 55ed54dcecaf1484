/*
 * Gives request wrappers a base where every HTTP accessor has a neutral default, so a subclass
 * overrides only what its request type can supply and inherits the rest. Methods that pass through
 * to super keep ServletRequest's behaviour. The others ignore any wrapped request and return null,
 * empty strings, empty collections, 0 or -1. ApacheHttpRequest builds on this by overriding the
 * header, URI, method and content-length accessors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public abstract class AHttpRequestPayload extends ServletRequest {

    public AHttpRequestPayload() {
    }

    /**
     * Hands the reflector and monitor to ServletRequest; the no-argument constructor leaves that
     * setup to the superclass default.
     */
    public AHttpRequestPayload(IHttpRequestReflector requestReflector, ITransactionMonitor transactionMonitor) {
        super(requestReflector, transactionMonitor);
    }

    public String getSimpleClassName() {
        return super.getSimpleClassName();
    }

    public String getClassName() {
        return super.getClassName();
    }

    public Object getRequest() {
        return super.getRequest();
    }

    public String getServletName() {
        return "";
    }


    public String getHttpMethod() {
        return null;
    }


    public String getUri() {
        return null;
    }

    /**
     * Delegates to getUri, so a subclass that overrides only getUri gets a URL as well.
     */
    public String getUrl() {
        return getUri();
    }

    public String getSessionID() {
        return null;
    }

    public String getUserPrincipal() {
        return null;
    }

    public String getHost() {
        return null;
    }


    /**
     * The default port here is -1, while getLocalPort and getRemotePort default to 0, so a "no
     * port" check must be written per accessor.
     */
    public int getPort() {
        return -1;
    }


    /**
     * Does nothing by default, so attributes set on this base are dropped.
     */
    public void setAttribute(String name, Object value) {

    }

    public int getContentLength() {
        return 0;
    }

    /**
     * Returns a fresh empty array rather than null, so callers can loop without a null check;
     * getCookies, getHeaderNames and getHttpParamNames likewise return empty collections.
     */
    public String[] getParameterValues(String name) {
        return new String[]{};
    }

    public String getRemoteUser() {
        return null;
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return 0;
    }

    public String getRemoteAddr() {
        return null;
    }

    public int getRemotePort() {
        return 0;
    }

    public String getContextPath() {
        return null;
    }

    public String getQueryString() {
        return null;
    }

    public String getServletPath() {
        return null;
    }

    public List<RequestCookie> getCookies() {
        return Collections.emptyList();
    }

    public String getCookieValue(String cookieName) {
        return null;
    }

    public String getEnvClassName() {
        return super.getEnvClassName();
    }

    public Object getInvokedObject() {
        return super.getInvokedObject();
    }

    public String getInvokedObjectClassName() {
        return super.getInvokedObjectClassName();
    }

    public Class getInvokedObjectClass() {
        return super.getInvokedObjectClass();
    }

    public String getHeader(String headerName) {
        return null;
    }

    public List<String> getHeaderNames() {
        return Collections.emptyList();
    }

    public String getSessionObject(String sessionKey) {
        return null;
    }

    public String getAttribute(String attrKey) {
        return null;
    }

    public String getSessionObjectIfString(String sessionKey) {
        return null;
    }

    /**
     * Unlike the other collection defaults, this returns null, so callers must null-check before
     * enumerating.
     */
    public Enumeration<String> getAllSessionKeysAsEnum() {
        return null;
    }

    public Set<String> getHttpParamNames() {
        return Collections.emptySet();
    }

}
