/*
 * Gives Vert.x 4 requests their own cookie and session handling on top of the Netty v4 HTTP
 * message payload. Cookies are read through the inherited request reflector from the stored
 * request object. Cookie lookup by name scans that list, and session lookup is delegated directly
 * to the reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpMessagePayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.List;

public class VertxV4NettyHttpPayload extends NettyV4HttpMessagePayload {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxV4NettyHttpPayload");

    @Override
    public List<RequestCookie> getCookies() {
        List<RequestCookie> requestCookies = requestReflector.getCookies(requestObject);
        // A null result from the reflector becomes an empty list, so callers such as
        // getCookieValue can loop over it without a null check.
        if (null == requestCookies) {
            return Collections.emptyList();
        }
        return requestCookies;
    }

    @Override
    public String getCookieValue(String cookieName) {
        for (RequestCookie requestCookie : getCookies()) {
            // Both names are trimmed before comparing, so " id" matches "id"; the first match
            // wins, and a null cookieName or cookie name throws NullPointerException.
            if (requestCookie.getName().trim().equals(cookieName.trim())) {
                return requestCookie.getValue();
            }
        }
        logger.debugParams("Returning null as cookie name '{}' does not exist.", new Object[]{cookieName});
        return null;
    }

    @Override
    public String getSessionObject(String variableName) {
        // No null handling here: the reflector's return value is passed through unchanged.
        return requestReflector.getSessionObject(requestObject, variableName);
    }
}
