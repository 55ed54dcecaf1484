/*
 * Adapts a WebObjects request object, held only as Object, to the ServletRequest contract by
 * calling its methods reflectively. initPayload must run before any getter, since the getters read
 * woRequest and uriScheme; reset clears both fields so a cached instance can be reused. Plain
 * getters go through simpleGetter, which turns reflection failures into null. Keyed lookups for
 * headers, form values and cookie values instead pass a "method(arg)" expression to a recursive
 * string-parameter getter. URI and URL come from the WebObjectsURIScheme supplied at init, and
 * user, remote address, session and attribute queries return null or do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebObjectsRequest extends ServletRequest {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WebObjectsRequest");

    private Object woRequest;
    private WebObjectsURIScheme uriScheme;

    public void initPayload(Object paramValue, Object invokedObject,
                            String className,
                            WebObjectsURIScheme scheme) {

        woRequest = paramValue;
        this.invokedObject = invokedObject;
        // invokedObject must be non-null here, because getClass is called on it immediately.
        invokedObjectClass = this.invokedObject.getClass();

        this.envClassName = className;
        this.uriScheme = scheme;
    }


    public void reset() {
        woRequest = null;
        uriScheme = null;
        // Both fields are cleared before the superclass reset so a reused payload keeps no
        // reference to the previous request or scheme.
        super.reset();
    }


    public String getSimpleClassName() {
        return ReflectionUtilityCommon.getClassSimpleName(woRequest.getClass());
    }


    public String getClassName() {
        return woRequest.getClass().getName();
    }


    public Object getRequest() {
        return woRequest;
    }

    public String getServletName() {
        return getSimpleClassName();
    }

    private Object simpleGetter(Object target, String methodName) {
        try {
            return ReflectionUtility.invokeSimpleGetter(target, methodName);
        } catch (ReflectionException e) {
            // A failure is logged only when the exception reports isCached() as false; in every
            // case the caller receives null instead of an exception.
            if (!e.isCached())
                logger.error("Failed to execute getter", e);
            return null;
        }
    }

    private Object simpleGetter(String methodName) {
        return simpleGetter(woRequest, methodName);
    }


    public String getHttpMethod() {
        return (String) simpleGetter("method");
    }


    public String getUri() {
        // uriScheme is null until initPayload runs, so calling this earlier throws.
        return uriScheme.getUri(woRequest);
    }


    public String getUrl() {
        return uriScheme.getUrl(woRequest);
    }


    public String getSessionID() {
        return (String) simpleGetter("sessionID");
    }


    public String getUserPrincipal() {
        return null;
    }


    public String getHost() {
        String hostPort = getHeader("host");
        if (hostPort != null) {
            // For a Host header of "app:8080" the colon is at index 3, giving "app". A colon at
            // index 0 or no colon at all returns the whole header unchanged.
            int index = hostPort.indexOf(':');
            if (index > 0) {
                return hostPort.substring(0, index);
            }
            return hostPort;
        }
        return null;
    }


    public int getPort() {
        String hostPort = getHeader("host");
        if (hostPort != null) {
            int index = hostPort.indexOf(':');
            if (index > 0) {
                // "app:8080" yields 8080. Without a colon after the first character, or with no
                // Host header, the result is 0.
                return StringOperations.safeParseInteger(hostPort.substring(index + 1));
            }
        }
        return 0;
    }


    public int getContentLength() {
        // A missing or unparsable Content-Length falls back to the second argument, 0.
        return StringOperations.safeParseInteger(getHeader("Content-Length"), 0);
    }


    public String[] getParameterValues(String name) {
        // For name "color" the expression is "formValuesForKey(color)". Both a null result and an
        // empty list come back as null, never as an empty array.
        List list = (List) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(woRequest,
                new String[]{"formValuesForKey(" + name + ")"});
        if (list != null && list.size() != 0) {
            return (String[]) list.toArray(new String[list.size()]);
		}
		return null;
    }


    public String getRemoteUser() {
        return null;
    }


    public String getRemoteAddr() {
        return null;
    }


    public String getContextPath() {
        return (String) simpleGetter("adaptorPrefix");
    }


    public String getQueryString() {
        return (String) simpleGetter("queryString");
    }


    public String getServletPath() {
        // No separate servlet path is read; the adaptorPrefix value doubles as both servlet path
        // and context path.
        return getContextPath();
    }


    public List<RequestCookie> getCookies() {
        // Each cookie object is read with its own name, value and path getters; any getter that
        // fails leaves that field null but still adds the cookie.
        List cookies = (List) simpleGetter("cookies");
        if (cookies != null) {
            List<RequestCookie> list = new ArrayList<RequestCookie>();
            for (Object cookie : cookies) {
                list.add(new RequestCookie((String) simpleGetter(cookie, "name"),
                        (String) simpleGetter(cookie, "value"),
                        (String) simpleGetter(cookie, "path")));
            }
            return list;
        }
        // When the cookies getter fails or returns null, the result is an empty list rather than
        // null.
        return Collections.emptyList();
    }


    public String getCookieValue(String cookieName) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(woRequest,
                new String[]{"cookieValueForKey(" + cookieName + ")"});
    }


    public String getHeader(String headerName) {
        return getHeader(woRequest, headerName);
    }

    /**
     * Static so that the interceptor can check the correlation header on the raw request before
     * any payload has been initialised.
     */
    protected static String getHeader(Object woRequest, String headerName) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(woRequest,
                new String[]{"headerForKey(object/" + headerName + ")"});
    }


    public List<String> getHeaderNames() {
        return (List<String>) simpleGetter("headerKeys");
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


    public Enumeration getAllSessionKeysAsEnum() {
        return null;
    }


    public Set<String> getHttpParamNames() {
        // Copying into a HashSet collapses duplicate keys and drops their order; a failed getter
        // gives null.
        List<String> list = (List<String>) simpleGetter("formValueKeys");
        if (list != null) {
            Set<String> set = new HashSet<String>();
            set.addAll(list);
            return set;
        }
        return null;
    }

    public void setAttribute(String name, Object value) {

    }
}
