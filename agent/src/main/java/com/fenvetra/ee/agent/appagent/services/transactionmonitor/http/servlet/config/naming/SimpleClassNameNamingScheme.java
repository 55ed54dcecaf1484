/*
 * Names a servlet request by whatever getSimpleClassName returns on the ServletRequest. The
 * properties map is ignored, and any other payload type makes the cast throw a ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;

import java.util.Map;

public class SimpleClassNameNamingScheme extends AServletNamingScheme
{

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties)
    {
        ServletRequest servletRequest = (ServletRequest)matchPointPayload;
        return servletRequest.getSimpleClassName();
    }

}
