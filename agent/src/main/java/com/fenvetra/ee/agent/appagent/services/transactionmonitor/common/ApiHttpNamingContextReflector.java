/*
 * Reads request details out of an ApiHttpNamingContext to serve the agent's generic HTTP request
 * reflector interface. An argument that is not an ApiHttpNamingContext gets a neutral answer
 * (null, empty string, empty map or list, GET, or -1) rather than an exception. URL-derived values
 * such as host, port, path, scheme and query all come from getURL, which prefers the context's own
 * URL and falls back to the Referer header. That string then goes through getUrlObject, which
 * returns null when it is empty or malformed. Servlet-only concepts such as sessions, content
 * length and servlet path return fixed values, and session lookups are answered from headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiHttpNamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiHttpNamingContextReflector implements IHttpRequestReflector {

    /**
     * Header that getURL consults when the context carries no URL object.
     */
    private static final String URL_REFERER_HEADER = "Referer";
    /**
     * Shared by every getAllSessionKeysAsEnum call; it has no elements, so callers have nothing to
     * consume from it.
     */
    private static final Enumeration<String> EMPTY_STRING_ENUMERATION = Collections.enumeration(Collections.EMPTY_LIST);
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ApiHttpNamingContextReflector");

    @Inject
    public ApiHttpNamingContextReflector() {
    }

    @Override
    public String getHost(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return null;
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        // An explicit host on the context wins. Only when it is null is the URL parsed, and a
        // missing or malformed URL then gives null.
        if (apiHttpNamingContext.getHost() != null) {
            return apiHttpNamingContext.getHost();
        }
        String url = getURL(request);
        URL urlObject = getUrlObject(url);
        if (urlObject != null) {
            return urlObject.getHost();
        }
        return null;
    }

    @Override
    public int getPort(Object request) {
        String url = getURL(request);
        URL urlObject = getUrlObject(url);
        if (urlObject != null) {
            // URL.getPort returns -1 when the URL names no port, so -1 covers both no explicit
            // port and no parsable URL.
            return urlObject.getPort();
        }
        return -1;
    }

    @Override
    public String getURI(Object request) {
        String url = getURL(request);
        URL urlObject = getUrlObject(url);
        if (urlObject != null) {
            // Only the path part is returned, without query or fragment; a URL with path /orders
            // and query id=5 gives /orders.
            return urlObject.getPath();
        }
        return null;
    }

    @Override
    public String getURL(Object request) {
        String url = null;
        if (!(request instanceof ApiHttpNamingContext)) {
            return null;
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        URL urlObject = apiHttpNamingContext.getUrl();

        if (urlObject != null) {
            url = urlObject.toString();
        }
        // With no URL object on the context, the Referer header value is used, so every
        // URL-derived value then describes that header's URL. The result is null when neither
        // exists.
        if (url == null) {
            url = getHeader(request, URL_REFERER_HEADER);
        }
        return url;
    }

    @Override
    public String getScheme(Object request) {
        String url = getURL(request);
        URL urlObject = getUrlObject(url);
        if (urlObject != null) {
            try {
                // Converting through URI makes syntax problems surface as URISyntaxException,
                // which is logged and mapped to null.
                return urlObject.toURI().getScheme();
            } catch (URISyntaxException ex) {
                logger.debugParams("unable to get scheme for request = {}", new Object[]{request});
                return null;
            }
        }
        return null;
    }

    @Override
    public String getContextPath(Object request) {
        // The full URL path is reported as the context path, and getPathInfo returns the same
        // value.
        return this.getURI(request);
    }

    @Override
    public String getQueryString(Object request) {
        String url = this.getURL(request);
        URL urlObject = this.getUrlObject(url);
        if (urlObject != null) {
            // getQuery gives the text after '?' without the '?', or null when the URL has no
            // query.
            return urlObject.getQuery();
        }
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(Object request, String headerName) {
        // The single stored header value is split by parseCommaSeparatedString into separate
        // enumeration entries.
        return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
    }

    @Override
    public String getHeader(Object request, String headerName) {
        // A null name returns null before any map lookup.
        if (headerName == null) {
            return null;
        }
        Map<String, String> headers = getHeaderMap(request);
        if (headers != null) {
            return headers.get(headerName);
        }
        return null;
    }

    @Override
    public List<String> getHeaderNames(Object request) {
        // Copies the key set into a new list, so changing the list does not touch the context's
        // map.
        return new ArrayList<>(getHeaderMap(request).keySet());
    }

    private URL getUrlObject(String url) {
        // Null or empty strings skip parsing. A MalformedURLException is logged at debug level and
        // reported as null, so callers handle a single null case for both.
        if (!StringOperations.isEmpty(url)) {
            try {
                URL urlObject = new URL(url);
                return urlObject;
            } catch (MalformedURLException e) {
                logger.debugParams("Failed to create a URL of {}", new Object[]{url});
                return null;
            }
        }
        return null;
    }

    protected Map<String, String> getHeaderMap(Object httpRequest) {
        if (!(httpRequest instanceof ApiHttpNamingContext)) {
            // Never returns null. A non-context request and a context without headers both give
            // the immutable empty map.
            return Collections.EMPTY_MAP;
        }
        Map<String, String> headers = ((ApiHttpNamingContext) httpRequest).getHeaders();
        return headers == null ? Collections.EMPTY_MAP : headers;
    }

    @Override
    public String getHTTPMethod(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return "GET";
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        return apiHttpNamingContext.getMethod();
    }

    @Override
    public String getServletName(Object invokedObject) {
        // Every request reports the same servlet name, whatever the invoked object is.
        return "ApiHttp";
    }

    @Override
    public String getSimpleClassName(Object request) {
        // The simple and full class names both come from the context's default name.
        return getClassName(request);
    }

    @Override
    public String getClassName(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return null;
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        return apiHttpNamingContext.getDefaultName();
    }

    @Override
    public String getLocalAddr(Object request) {
        // No separate local address exists, so the request host, explicit or taken from the URL,
        // is reported. The local port below is likewise the URL port.
        return getHost(request);
    }

    @Override
    public int getLocalPort(Object request) {
        return this.getPort(request);
    }

    @Override
    public String getPathInfo(Object request) {
        return getContextPath(request);
    }

    @Override
    public String[] getParameterValues(Object request, String name) {
        // Returns null when no parameter has that name, because getParamMap itself never returns
        // null.
        return this.getParamMap(request).get(name);
    }

    @Override
    public Set<String> getParamNames(Object request) {
        return this.getParamMap(request).keySet();
    }

    @Override
    public Map<String, String[]> getParamMap(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return Collections.EMPTY_MAP;
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        Map<String, String[]> paramsMap = apiHttpNamingContext.getParameters();
        // A context without parameters is treated as having an empty map, so name lookups and key
        // sets still work.
        if (paramsMap == null) {
            return Collections.EMPTY_MAP;
        }
        return paramsMap;
    }

    @Override
    public String getAttribute(Object request, String attributeKey) {
        if (!(request instanceof ApiHttpNamingContext)) {
            // A missing context, attribute map or attribute all give the empty string; otherwise
            // the value's toString is returned.
            return "";
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        Map<String, Object> attributesMap = apiHttpNamingContext.getAttributes();
        if (attributesMap == null) {
            return "";
        }
        Object attributeValue = attributesMap.get(attributeKey);
        if (attributeValue == null) {
            return "";
        }
        return attributeValue.toString();
    }

    @Override
    public List<RequestCookie> getCookies(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return Collections.emptyList();
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        Map<String, Object> cookiesMap = apiHttpNamingContext.getCookies();
        if (cookiesMap == null) {
            return Collections.emptyList();
        }
        return convertCookieMapToList(cookiesMap);
    }

    private List<RequestCookie> convertCookieMapToList(Map<String, Object> cookiesMap) {
        List<RequestCookie> cookiesList = new ArrayList<RequestCookie>();
        // One RequestCookie is made per map entry, from the entry's name and raw value, in the
        // map's iteration order.
        for (Map.Entry<String, Object> mapEntry : cookiesMap.entrySet()) {
            cookiesList.add(new RequestCookie(mapEntry.getKey(), mapEntry.getValue()));
        }
        return cookiesList;
    }

    public String getCookieValue(Object request, String cookieName) {
        if (!(request instanceof ApiHttpNamingContext)) {
            // The empty string means there is no context or no cookie map, while null means the
            // named cookie is absent, so callers must handle both.
            return "";
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        Map<String, Object> cookiesMap = apiHttpNamingContext.getCookies();
        if (cookiesMap == null) {
            return "";
        }
        Object cookie = cookiesMap.get(cookieName);
        if (cookie != null && cookie != "") {
            return cookie.toString();
        } else {
            return null;
        }
    }

    @Override
    public String getRemoteAddr(Object request) {
        if (!(request instanceof ApiHttpNamingContext)) {
            return "";
        }
        ApiHttpNamingContext apiHttpNamingContext = (ApiHttpNamingContext) request;
        String hostOriginatingAddress = apiHttpNamingContext.getHostOriginatingAddress();
        // The context's originating address, or the empty string when it has none.
        return hostOriginatingAddress != null ? hostOriginatingAddress : "";
    }

    @Override
    public int getContentLength(Object request) {
        // No body information is available here, so the length is always reported as 0.
        return 0;
    }

    @Override
    public String getSessionID(Object request) {
        return "";
    }

    @Override
    public String getUserPrincipal(Object request) {
        return "";
    }

    @Override
    public String getRemoteUser(Object request) {
        return "";
    }

    @Override
    public int getRemotePort(Object request) {
        return -1;
    }

    @Override
    public String getServletPath(Object request) {
        return "";
    }

    @Override
    public String getSessionObject(Object request, String sessionKey) {
        // Session data is not available. A lookup by session key reads the header of that name
        // instead, and both variants behave the same.
        return this.getHeader(request, sessionKey);
    }

    @Override
    public String getSessionObjectIfString(Object request, String sessionKey) {
        return this.getHeader(request, sessionKey);
    }

    @Override
    public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
        return EMPTY_STRING_ENUMERATION;
    }

    /**
     * Attributes are read-only here: setting one has no effect on the context.
     */
    @Override
    public void setAttribute(Object requestObject, String name, Object value) {
    }

    @Override
    public Map<String, String> getPostBackData(Object request) {
        return Collections.EMPTY_MAP;
    }
}
