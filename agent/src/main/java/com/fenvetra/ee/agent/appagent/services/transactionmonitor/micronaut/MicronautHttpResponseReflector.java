/*
 * Writes headers and cookies into Micronaut response objects by reflection, overriding the two
 * hooks of AAsyncCustomHttpResponseReflector. Both hooks lead to addHeaderToHeaders, which calls
 * add(CharSequence, CharSequence) on the object returned by the response's getHeaders(). Each
 * cookie becomes one Set-Cookie header, with its value encoded by CookieUtility.encode. Reflection
 * failures are caught per header or cookie, so one failure does not stop the rest. Any other
 * exception ends the whole loop and is logged only at debug level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautHttpResponseReflector extends AAsyncCustomHttpResponseReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.micronaut.MicronautHttpResponseReflector");

    @Inject
    public MicronautHttpResponseReflector() {}
    /**
     * Add the cookies to the response
     */
    @Override
    protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        try {
            if (cookieMap == null || response == null) {
                logger.debug("Cookie map or response is null");
                return;
            }
            // Only the map's values are used; the keys play no part.
            for (RequestCookie cookie : cookieMap.values()) {
                addCookieToResponse(response, cookie);
            }

        } catch (Exception e) {
            logger.debug("Error in adding cookies to response, EUM will not work", e);
        }
    }

    /**
     * Add headers to the response
     */
    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        try {
            if (headerMap == null || response == null) {
                logger.debug("Header map or response is null");
                return;
            }
            for (String headerNames : headerMap.keySet()) {
                // Each value is looked up by its key, so a null value is passed to add unchanged.
                addHeaderInResponse(response, headerNames, headerMap.get(headerNames));
            }
        } catch (Exception e) {
            logger.debug("Error in adding headers to response, EUM will not work", e);
        }
    }

    /**
     * Add a single cookie
     */
    private void addCookieToResponse(Object response, RequestCookie cookie) {
        try {
            if (response == null || cookie == null) {
                logger.debug("Response or request cookie is null");
                return;
            }
            // getHeaders() is fetched again for every cookie, and a null result skips only that
            // cookie.
            Object headers = ReflectionUtility.invokeSimpleGetter(response, "getHeaders");
            if (headers == null) {
                logger.debugParams("Headers from response {} is null", new Object[]{response});
                return;
            }
            final String cookieString = CookieUtility.encode(cookie);
            // Each cookie goes to add as its own Set-Cookie entry.
            addHeaderToHeaders(headers, "Set-Cookie", cookieString);
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.error("Could not add cookie to response", e);
            }
        }
    }

    /**
     * Add a header to the response object
     */
    private void addHeaderInResponse(Object response, String headerName, String headerValue) {
        try {
            if(response == null || headerName == null){
                logger.debugParams("Response={}, header name={}", new Object[]{response, headerName});
                return;
            }
            Object headers = ReflectionUtility.invokeSimpleGetter(response, "getHeaders");

            //We need to check if headers list is not null
            if(headers == null){
                logger.debugParams("Headers from response {} is null", new Object[]{response});
                return;
            }

            addHeaderToHeaders(headers, headerName, headerValue);
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.error("Could not add header to response", e);
            }
        }
    }

    /**
     * Adds a header to headers object
     */
    private void addHeaderToHeaders(Object headers, String headerName, String headerValue){

        try {
            // Reflection errors are logged here and not rethrown, so the ReflectionException
            // handlers in the callers never see failures from add.
            ReflectionUtility.invokeMethod(headers, "add",
                    new Class[]{CharSequence.class, CharSequence.class},
                    new Object[]{headerName, headerValue});
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.error("Could not add header to headers", e);
            }
        }
    }
}
