/*
 * Names a request by the first value of one request parameter, whose name comes from the
 * parameter-name property. An absent parameter or an empty value array gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class ParameterNamingScheme extends AServletNamingScheme
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ParameterNamingScheme");
    
    public static final String PARAMETER_NAME = "parameter-name";
    
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties)
    {
        ServletRequest servletRequest = (ServletRequest)matchPointPayload;
        String parameterName = properties.get(PARAMETER_NAME);
        if (logger.isDebugEnabled())
        {
            logger.debug("looking for cookie name in request [" + parameterName + "]");
        }
        // Null here means the request has no such parameter. A parameter that is present can still
        // come back as an empty array.
        String[] paramValues = servletRequest.getParameterValues(parameterName);
        if (paramValues!= null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Found param name in request [" + parameterName + "]");
            }
            // Only the first value is used, so if getParameterValues returns {"7","9"} the name is
            // "7". An empty array throws here, and the catch turns that into null.
            try
            {
                return paramValues[0];
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                logger.debug("Could not find value for parameter ["+ parameterName+"]");
                return null;
            }
        }
        return null;
    }

}
