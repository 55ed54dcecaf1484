package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableMaps;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This Class implements the concrete Response methods for the Netty Asynchronous HTTP Library
 *
 */
@Singleton
public class NettyHttpResponseReflector extends AAsyncCustomHttpResponseReflector {
    private final IADLogger logger;

    @Inject
    public NettyHttpResponseReflector() {
        logger = getLogger();
    }

    /**
     * Subclasses get a logger named after their own simple class name. This is called from the
     * constructor, so an override must not depend on subclass fields.
     */
    protected IADLogger getLogger() {
        return ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.." + getClass().getSimpleName());
    }

    @Override
    public void addHeader(Object response, String name, String value) {
        // The header is first recorded by the parent class. It is then written straight to the
        // response only when the subclass allows it.
        super.addHeader(response, name, value);
        if (shouldAddHeaderAtEntryStart()) {
            addHeaderInResponse(response, name, value);
        }
    }

    /**
     * Decides whether headers are added to the netty response directly from {@link #addHeader}.
     * Subclasses may override this to skip that step.
     * @return true by default
     */
    protected boolean shouldAddHeaderAtEntryStart() {
        return true;
    }

    /**
     * Adds a header to a Netty Response object.
     *
     * @param response the netty response
     * @param name header name
     * @param value header value
     */
    private void addHeaderInResponse(Object response, String name, String value) {
        try {
            // A null response or null name is logged and skipped. A null value is still passed on
            // to the headers object.
            if (response == null || name == null) {
                logger.debugParams("response={}  and name={} and value={}", response, name, value);
                return;
            }

            Object headers = fetchHeadersFromResponse(response);
            if (headers == null) {
                return;
            }

            invokeAddHeaderToNettyResponseMethod(headers, name, value);
        } catch (ReflectionException e) {
            // Cached reflection failures are not logged again, so a missing method is logged only
            // once.
            if(!e.isCached()) {
                logger.error("Could not add header with String", e);
            }
        }
    }

    /**
     * Fetches headers from netty response object
     *
     * @param response the netty response
     * @return the headers object, or null if not available
     */
    protected Object fetchHeadersFromResponse(Object response) {
        // Reaches the headers through response.message, not through the response itself. A missing
        // message returns null quietly.
        Object message = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(response,
                NettyConstants.MESSAGE);

        if (message == null) {
            logger.debug("message is null");
            return null;
        }

        Object headers = ReflectionUtility.invokeSimpleGetterRecursiveWithString(message, NettyConstants.HEADERS);

        if (headers == null) {
            logger.debug("headers is null");
        }

        return headers;
    }

    /**
     * Adds header in netty response using reflection
     *
     * @param headers the netty headers object
     * @param name header name
     * @param value header value
     * @throws ReflectionException if neither set nor add could be invoked
     */
    protected void invokeAddHeaderToNettyResponseMethod(Object headers, String name, String value)
            throws ReflectionException {
        try {
            // Tries set(String, Object) first, which replaces any existing value. If it is not
            // there, falls back to add(String, String), which may leave duplicate values.
            ReflectionUtility.invokeMethod(headers, "set", new Class<?>[]{String.class, Object.class},
                    new Object[]{name, value});
            logger.traceParams("added header in Netty response with [String,Object], name={}, value={}", name, value);
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Could not add header with Object", e);
            }
            // If the fallback also fails, its ReflectionException goes to the caller.
            ReflectionUtility.invokeMethod(headers, "add", new Class<?>[]{String.class, String.class},
                    new Object[]{name, value});
            logger.debugParams("added header in Netty response with [String,String], name={}, value={}", name, value);
        }
    }

    private void addCookiesToHttpHeaders(Map<String, RequestCookie> cookieMap, Object responseHeaders) {
        try {
            if (responseHeaders == null)
                return;

            String responseSetCookie = (String) ReflectionUtility.invokeMethod(responseHeaders, "get",
                    new Class<?>[]{String.class}, new Object[]{"Set-Cookie"});

            if (null != responseSetCookie) {

                //If found any ADRUM cookie in the response cookie we should not override them as it affects all
                //existing calls which depends on those cookies.
                if (responseSetCookie.contains("ADRUM_BT")) {
                    return;
                }
            }

            // Each cookie is added as its own Set-Cookie header, not merged into one.
            for (String name : cookieMap.keySet()) {
                String cookieStr = CookieUtility.encode(cookieMap.get(name));
                ReflectionUtility.invokeMethod(responseHeaders, "add", new Class<?>[]{String.class, Object.class},
                        new Object[]{"Set-Cookie", cookieStr});
                logger.debugParams("Adding  to response header cookie = " + cookieStr);
            }
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Could not set cookies", e);
            }
        }
    }

    @Override
    public void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        try {
            // Nothing is done for a null response or a null or empty cookie map.
            if (response != null && cookieMap != null && cookieMap.size() > 0) {
                Object responseHeaders = ReflectionUtility.invokeSimpleGetter(response, "headers");
                addCookiesToHttpHeaders(cookieMap, responseHeaders);
            }
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Could not fetch headers", e);
            }
        }
    }

    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        // Each entry goes through addHeaderInResponse, so a failure on one header does not stop
        // the rest.
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            addHeaderInResponse(response, entry.getKey(), entry.getValue());
        }
    }

    /**
     * This is used by Play API implementation to add headers to the response.
     *
     * @param headerMap headers to add
     * @param response the response object
     */
    public void addHeadersToResponsePlay(Map<String, String> headerMap, Object response) {
        try {
            // The headers are read with a direct headers() call, not through the message chain
            // used by fetchHeadersFromResponse.
            if (headerMap == null || headerMap.size() <= 0) {
                return;
            }

            Object headers = ReflectionUtility.invokeMethod(response, "headers");

            if (headers == null) {
                logger.debug("headers is null");
                return;
            }

            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                // One failing header jumps to the catch block and skips the rest of the map.
                invokeAddHeaderToNettyResponseMethod(headers, entry.getKey(), entry.getValue());
            }
        } catch (ReflectionException e) {
            if(!e.isCached()) {
                logger.error("Could not fetch headers from response", e);
            }
        }
    }

    /**
     * This is used by Play API implementation to add cookies in Result object.
     *
     * @param cookieMap cookies to add
     * @param resultHeaders the Result headers map
     */
    public void addCookiesToResult(Map<String, RequestCookie> cookieMap, Object resultHeaders) {

        if (resultHeaders == null || cookieMap == null || cookieMap.size() <= 0) {
            logger.debugParams("Either resultHeaders {} is null or cookieMap {} is null or empty", resultHeaders, cookieMap);
            return;
        }

        // All cookies are encoded into one string and stored under a single Set-Cookie key.
        String stringOfCookies = CookieUtility.encode(cookieMap);
        // The Result headers map is immutable, so the helper inserts by reflection. It returns
        // false on failure instead of throwing.
        boolean inserted = ImmutableMaps.insertIntoImmutableTreeMap(logger, resultHeaders, "Set-Cookie", stringOfCookies, true);

        if (!inserted) {
            logger.debugParams("Unable to insert cookies {} into Result TreeMap", stringOfCookies);
        }
    }

    /**
     * This is used by Play API implementation to add headers in Result object.
     *
     * @param headerMap headers to add
     * @param resultHeaders the Result headers map
     */
    public void addHeadersToResult(Map<String, String> headerMap, Object resultHeaders) {

        if (resultHeaders == null || headerMap == null || headerMap.size() <= 0) {
            logger.debugParams("Either resultHeaders {} is null or headerMap {} is null or empty", resultHeaders, headerMap);
            return;
        }

        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            // Each header is inserted on its own. A failed insert is only logged and the loop goes
            // on.
            boolean inserted = ImmutableMaps.insertIntoImmutableTreeMap(logger, resultHeaders, entry.getKey(), entry.getValue(), true);
            if (!inserted) {
                logger.debugParams("Unable to insert headers {} into Result TreeMap", entry);
            }
        }
    }
}
