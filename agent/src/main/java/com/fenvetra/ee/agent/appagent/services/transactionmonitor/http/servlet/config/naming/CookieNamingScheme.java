/*
 * Names a request by the value of one cookie, whose name comes from the cookie-name property; the
 * first cookie whose name matches exactly supplies the name, and no match gives null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class CookieNamingScheme extends AServletNamingScheme
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CookieNamingScheme");
    
    public static final String COOKIE_NAME = "cookie-name";
    
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties)
    {
        // The payload must be a ServletRequest; any other payload type fails here with a
        // ClassCastException.
        ServletRequest servletRequest = (ServletRequest)matchPointPayload;
        String cookieName = properties.get(COOKIE_NAME);
        if (logger.isDebugEnabled())
        {
            logger.debug("looking for cookie name in request [" + cookieName + "]");
        }
        for(RequestCookie cookie : servletRequest.getCookies())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("cookie name in request [" + cookie.getName() + "]");
            }
            // The comparison is case-sensitive. If the cookie-name property is missing, cookieName
            // is null and String.equals(null) is false, so no cookie ever matches.
            if (cookie.getName().equals(cookieName) )
            {
                return cookie.getValue();
            }
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("cookie not found in request");
        }
        return null;
    }

}
