/*
 * Treats a Mule HTTP request as a ServletRequest whose parameter values come only from its query
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

public class MuleV38HttpPayload extends ServletRequest{
    @Override
    public String[] getParameterValues(String key) {
        return getParameterValuesFromQueryString(key);
    }
}
