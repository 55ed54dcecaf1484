/*
 * Writes cookies and headers onto an Undertow WebFlux response, through the hooks of
 * AAsyncCustomHttpResponseReflector. Each hook returns early on a null response or an empty map.
 * Otherwise it fetches the response's header object once through UndertowReflectorUtils and adds
 * one header for each map entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UndertowHttpResponseReflector extends AAsyncCustomHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.." +
            "UndertowHttpResponseReflector");

    @Inject
    public UndertowHttpResponseReflector(){}

    @Override
    protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        if (response == null) {
            return;
        }
        // A null or empty map returns before any lookup on the response.
        if (cookieMap != null && cookieMap.size() > 0) {
            // Looked up once and reused for every cookie; a null result means no cookies are
            // added.
            Object headers = UndertowReflectorUtils.getResponseHeaders(logger, response);
            if(headers != null) {
                for (String cookieName : cookieMap.keySet()) {
                    // Each cookie is encoded and added as its own Set-Cookie header, so a map with
                    // two cookies adds two headers. The key is used only for the lookup.
                    String cookieStr = CookieUtility.encode(cookieMap.get(cookieName));
                    UndertowReflectorUtils.addResponseHeader(logger, headers, "Set-Cookie", cookieStr);
                }
            }
        }
    }

    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        if (response == null) {
            return;
        }
        if (headerMap != null && headerMap.size() > 0) {
            Object headers = UndertowReflectorUtils.getResponseHeaders(logger, response);
            if(headers != null) {
                for(Map.Entry<String, String> entry: headerMap.entrySet()) {
                    // Each entry is added under its own key as the header name, using the same
                    // header object fetched once above.
                    UndertowReflectorUtils.addResponseHeader(logger, headers, entry.getKey(), entry.getValue());
                }
            }
        }

    }
}
