/*
 * Adapts an ApiHttpNamingContext request to the agent's HTTP request payload model by handing each
 * accessor to the ApiHttpNamingContextReflector stored in init. While no reflector is held, each
 * accessor logs at debug level and returns a fallback instead: an empty string, null, an empty
 * list, or GET for the method. The URI is computed once and cached in the inherited uri field. The
 * private headers field is only ever cleared here, so header lookups go through the reflector on
 * each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ApiHttpNamingContextPayload extends AHttpRequestPayload {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra..ApiHttpNamingContextPayload");

    /**
     * Cleared by reset. getHeaders returns it only when it is non-null and non-empty; otherwise it
     * asks the reflector.
     */
    private Map<String, String> headers;
    /**
     * Same object as the request reflector passed to init, kept with its concrete type so the
     * protected getHeaderMap of that class can be reached from this package. Stays null until init
     * runs, and also when init receives a null reflector.
     */
    private ApiHttpNamingContextReflector apiHttpNamingContextReflector = null;

    @Override
    public ServletRequest init(Object httpRequest, Object invokedObject, String envClassName,
                               IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector) {
        // The superclass sets up the shared request state first. The cast then needs
        // requestReflector to be an ApiHttpNamingContextReflector or null; any other type throws
        // ClassCastException after super.init has already run.
        final ServletRequest request = super.init(httpRequest, invokedObject, envClassName, requestReflector, responseReflector);
        this.apiHttpNamingContextReflector = (ApiHttpNamingContextReflector) requestReflector;
        return request;
    }

    @Override
    public void reset() {
        // This class's own field is cleared before the rest of the reset is handed to the
        // superclass.
        headers = null;
        super.reset();
    }

    @Override
    public String getUri() {
        // A previously computed value is returned without asking the reflector again.
        if (uri != null) {
            return uri;
        }
        if (apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve the uri for underlying request = {}", new Object[]{getRequest()});
            // The empty string is not stored in uri, so a call made after init can still compute
            // the real value.
            return "";
        }
        int queryIndex = -1;
        // The reflector yields the parsed URL's path, or null. Anything from the first '?' onward
        // is cut, so /orders?id=5 becomes /orders. A null result leaves uri null, so the next call
        // tries again.
        uri = apiHttpNamingContextReflector.getURI(this.requestObject);
        if (uri != null && (queryIndex = uri.indexOf("?")) != -1) {
            uri = uri.substring(0, queryIndex);
        }
        return uri;
    }

    @Override
    public String getHeader(String headerName) {
        Map<String, String> headersMap = this.getHeaders();
        // The map is null only when no reflector is held. In that case every header reads as
        // absent.
        if (headersMap == null) {
            return null;
        }
        return headersMap.get(headerName);
    }

    private Map<String, String> getHeaders() {
        // An empty map is treated like a missing one, and the reflector is consulted instead.
        if ((this.headers != null) && !this.headers.isEmpty()) {
            return this.headers;
        }
        if (this.apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve the uri for underlying request = {}", new Object[]{this.getRequest()});
            return null;
        }
        // getHeaderMap never returns null. It gives an empty map for a non-context request or a
        // context without headers.
        return apiHttpNamingContextReflector.getHeaderMap(this.requestObject);
    }

    @Override
    public List<RequestCookie> getCookies() {
        if (this.apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve cookies for underlying request = {}", new Object[]{this.getRequest()});
            return Collections.emptyList();
        }
        return this.apiHttpNamingContextReflector.getCookies(this.requestObject);
    }

    @Override
    public String getCookieValue(String cookieName) {
        if (this.apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve cookie value for underlying request = {}, cookieName = {}", new Object[]{this.getRequest(), cookieName});
            return "";
        }
        // The reflector returns an empty string for a non-context request or a missing cookie map,
        // and null when the named cookie is absent.
        return this.apiHttpNamingContextReflector.getCookieValue(this.requestObject, cookieName);
    }

    @Override
    public String getRemoteAddr() {
        if (apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve the remote address for underlying request = {}", new Object[]{getRequest()});
            return "";
        }
        return apiHttpNamingContextReflector.getRemoteAddr(requestObject);
    }

    @Override
    public String getHost() {
        if (apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve the host for underlying request = {}", new Object[]{getRequest()});
            return "";
        }
        return apiHttpNamingContextReflector.getHost(requestObject);
    }

    @Override
    public String getHttpMethod() {
        if (apiHttpNamingContextReflector == null) {
            logger.debugParams("could not retrieve the http method for underlying request = {}", new Object[]{getRequest()});
            // Without a reflector the method defaults to GET, which is also what the reflector
            // reports for a non-context request.
            return "GET";
        }
        return apiHttpNamingContextReflector.getHTTPMethod(requestObject);
    }
}
