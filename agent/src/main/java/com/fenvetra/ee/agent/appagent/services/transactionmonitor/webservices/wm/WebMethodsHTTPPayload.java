/*
 * Wraps a WebMethods HTTP state object, passed as the intercepted call's first argument, and
 * exposes its URL, method, host, port, headers, cookies and query string to business transaction
 * matching. Values come from reflective getters on the state object and are cached in fields on
 * first use, with null meaning not yet read. The server interceptor reuses one cached instance per
 * context, calling initPayload for each request, so reset must clear every cached field. Cookies,
 * the query string and the class names go through the request reflector or invoked object set in
 * the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This payload knows how to extract HTTP data from a WebMethods HTTP State object.
 */
public class WebMethodsHTTPPayload extends AHttpRequestPayload {

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.WebMethodsHttpPayload");

    private static final String DEFAULT_HOST = "unknown_server";
    private static final int DEFAULT_PORT = -1;
    /**
     * Getter chain for the HTTP method: gProp, then get with transport, http and method keys in
     * turn.
     */
    private static final String[] HTTP_METHOD_GETTER_CHAIN = new String[] {
            "gProp", "get(transport)", "get(http)", "get(method)"};

    private Object httpState;
    private String host;
    private Integer port;
    private Map<String, String> headers;
    private String uri;
    private String method;

    /**
     * paramValues must hold the HTTP state at index 0; the URI is read eagerly here, while the
     * other values are read lazily.
     */
    public void initPayload(Object[] paramValues, Object invokedObject, String className,
                            WebMethodsHttpRequestReflector requestReflector,
                            WebMethodsHttpResponseReflector responseReflector, Object requestObject) {
        this.httpState = paramValues[0];
        super.init(requestObject, invokedObject, className, requestReflector, responseReflector);
        try {
            uri = (String) ReflectionUtility.invokeSimpleGetter(httpState, "getHttpRequestUrl");
        } catch (ReflectionException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not get URI", e);
            }

        }
    }

    /**
     * Clears every cached value so a reused instance never returns data from the previous request.
     */
    public void reset() {
        httpState = null;
        host = null;
        headers = null;
        port = null;
        uri = null;
        method = null;
        super.reset();
    }

    /**
     * Reads the header map once; on failure or a null map it caches an empty map, so later lookups
     * neither retry the reflection nor hit null.
     */
    private Map<String, String> getHeaders() {
        if (headers == null) {
            try {
                headers = WebMethodsUtils.getMapFromServlet(httpState, logger);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Reflection Error trying to retrieve WebMethods HTTP Header", e);
                }
            }

            if (headers == null) {
                headers = Collections.emptyMap();
            }
        }
        return headers;
    }

    @Override
    public String getSimpleClassName() {
        if (invokedObject != null) {
            return RequestReflector.getInstance().getSimpleClassName(invokedObject);
        } else {
            return "";
        }
    }

    @Override
    public String getClassName() {
        if (invokedObject != null) {
            return RequestReflector.getInstance().getClassName(invokedObject);
        } else {
            return "";
        }
    }

    @Override
    public String getHttpMethod() {
        // Only a non-null result is cached; if the chain yields null, each call repeats the
        // reflective lookup.
        if (method == null) {
            method = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(httpState,
                    HTTP_METHOD_GETTER_CHAIN);
        }
        return method;
    }

    /**
     * getUri and getUrl return the same value, the string from getHttpRequestUrl.
     */
    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getUrl() {
        return uri;
    }

    private void getHostAndPort() {
        if (host == null) {
            try {
                String hostAndPort = (String) ReflectionUtility.invokeSimpleGetter(httpState, "getHostAndPortInfo");
                if (logger.isDebugEnabled()) {
                    logger.debug("Extracted host and port info: "+hostAndPort);
                }
                String[] hostPortArray = hostAndPort.split("://");
                if (hostPortArray.length > 1) {
                    hostAndPort = hostPortArray[1];
                }

                hostPortArray = hostAndPort.split(":");
                if (hostPortArray.length > 0) {
                    host = hostPortArray[0];
                } else {
                    host = DEFAULT_HOST;
                }
                if (hostPortArray.length >= 2){
                    port = StringOperations.safeParseInteger(hostPortArray[1], DEFAULT_PORT);
                } else {
                    port = DEFAULT_PORT;
                }
            } catch (ReflectionException e) {
                host = DEFAULT_HOST;
                port = DEFAULT_PORT;
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not get Host and Port", e);
                }

            }
        }
    }

    @Override
    public String getHost() {
        if (host == null) {
            getHostAndPort();
        }
        return host;
    }

    @Override
    public int getPort() {
        if (port == null) {
            getHostAndPort();
        }
        // Unboxes the cached Integer, which getHostAndPort always sets on the paths above.
        return port;
    }

    @Override
    public String getHeader(String key) {
        return getHeaders().get(key);
    }

    @Override
    public List<String> getHeaderNames() {
        return new ArrayList<String>(getHeaders().keySet());
    }

    @Override
    public List<RequestCookie> getCookies() {
        // Uses the reflector supplied in init; a null result becomes an empty list so callers can
        // iterate safely.
        List<RequestCookie> resCookies = requestReflector.getCookies(requestObject);
        if (resCookies == null) {
            return Collections.emptyList();
        } else {
            return resCookies;
        }
    }

    @Override
    public String getCookieValue(String requestedCookieName) {
        List<RequestCookie> listOfCookies = getCookies();
        for (RequestCookie cookie : listOfCookies) {
            // Both names are trimmed before comparing, so " ADRUM " matches "ADRUM"; the first
            // matching cookie wins.
            if (StringOperations.eqOrNull(cookie.getName().trim(), requestedCookieName.trim())) {
                return cookie.getValue();
            }
        }
        logger.debugParams("Returning null as cookie name '{}' is not present", requestedCookieName);
        return null;
    }

    /**
     * With no session, the session key is looked up as a header name.
     */
    public String getSessionObject(String sessionKey) {
        // no concept of session
        return getHeader(sessionKey);
    }

    public String getQueryString() {
        // Returns the text after the first '?', for example "/svc?x=1&y=2" gives "x=1&y=2" and
        // "/svc?" gives an empty string; a null or empty URI or one without '?' gives null.
        String uriWithQueryParams = requestReflector.getURI(requestObject);
        int index;
        if (StringOperations.isNotEmpty(uriWithQueryParams) && (index = uriWithQueryParams.indexOf('?')) != -1) {
            return uriWithQueryParams.substring(index + 1);
        }
        logger.debug("Returning null as either uri is null or query string does not exist in the uri.");
        return null;
    }

    /**
     * Parameters are parsed from the query string only, never from a request body.
     */
    @Override
    public String[] getParameterValues(String param) {
        return getParameterValuesFromQueryString(param);
    }
}
