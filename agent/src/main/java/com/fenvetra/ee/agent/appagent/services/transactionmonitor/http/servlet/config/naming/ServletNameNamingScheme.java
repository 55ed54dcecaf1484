/*
 * Names a request by its servlet name, except that a URI ending in .jsp is named by the URI
 * itself. When no servlet name is available, or looking it up throws, the URI is used instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class ServletNameNamingScheme extends AServletNamingScheme
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletNameNamingScheme");
    private static final String JSP_EXT = ".jsp";
    
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties)
    {
        ServletRequest servletRequest = (ServletRequest)matchPointPayload;
        try
        {
            // This check comes first, so a JSP request such as /shop/cart.jsp is named by its path
            // even when a servlet name exists. The match is case-sensitive, so .JSP does not
            // qualify.
            if (servletRequest.getUri().endsWith(JSP_EXT))
            {
                return servletRequest.getUri();
            }
            
            String servletName = servletRequest.getServletName();
            if (servletName != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("servlet name from naming scheme ["+ servletName + "]s");
                }
                return servletName;
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("servlet name not found using URI ["+ servletRequest.getUri()+"]");
                }
                return servletRequest.getUri();
            }

        }
        catch (Exception e)
        {
            // Any exception falls back to the URI. A null URI makes endsWith throw, so in that
            // case this path returns the null URI.
            if (logger.isDebugEnabled())
            {
                logger.debug("error getting servlet name using URI ["+ servletRequest.getUri()+"]", e);
            }
            return servletRequest.getUri();
        }
    }

}
