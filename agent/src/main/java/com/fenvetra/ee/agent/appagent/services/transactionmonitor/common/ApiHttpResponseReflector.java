/*
 * Response reflector for the ApiHttp path that keeps the inherited behavior of
 * AAsyncCustomHttpResponseReflector. It turns both write hooks into no-ops.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiHttpResponseReflector extends AAsyncCustomHttpResponseReflector {

    @Inject
    public ApiHttpResponseReflector() {
    }

    /**
     * The cookie map is ignored and the response is left untouched; the header hook below does the
     * same for headers.
     */
    @Override
    protected void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {

    }

    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {

    }
}
