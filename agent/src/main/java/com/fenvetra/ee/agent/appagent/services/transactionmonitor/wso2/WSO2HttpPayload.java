/*
 * Presents a request as a servlet-style request by splitting the reflector's full URI at the first
 * '?' into path and query string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class WSO2HttpPayload extends ServletRequest {

    @Override
    public String getQueryString() {
        // For /a/b?x=1&y=2 the query is x=1&y=2, and with no '?' the result is null.
        String uriWithQueryParams = requestReflector.getURI(requestObject);
        String query = null;
        int queryIndex;
        if ((queryIndex = uriWithQueryParams.indexOf('?')) != -1) {
            query = uriWithQueryParams.substring(queryIndex + 1);
        }
        return query;
    }

    @Override
    public String getUri() {
        // Computed once and cached in uri, so /a/b?x=1 gives /a/b on every call.
        if (uri == null) {
            uri = requestReflector.getURI(requestObject);
            int queryIndex;
            if ((queryIndex = uri.indexOf("?")) != -1) {
                uri = uri.substring(0, queryIndex);
            }
        }
        return uri;
    }

    @Override
    public String[] getParameterValues(String name) {
        // Parameters are read only from the query string.
        return getParameterValuesFromQueryString(name);
    }
}
