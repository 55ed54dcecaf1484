/*
 * Pairs a request's cookie map and header map as RequestDataStoreMetadata. Both maps are kept by
 * reference in final fields and returned as they are, so changes the caller makes to them show
 * through the getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;

import java.util.Map;

public class CookieHeaderMapDataStore implements RequestDataStoreMetadata {

    private final Map<String, RequestCookie> cookieMap;
    private final Map<String, String> headerMap;

    public CookieHeaderMapDataStore(Map<String,RequestCookie> cookieMap, Map<String, String> headerMap) {
        this.cookieMap = cookieMap;
        this.headerMap = headerMap;
    }

    public Map<String, RequestCookie> getCookieMap() {
        return cookieMap;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }
}
