/*
 * A Properties view over a servlet request. Each lookup treats its key as a chain of getter names,
 * evaluates that chain by reflection on the underlying request object and returns the result as a
 * string. Entries stored in the table itself are not consulted by getProperty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Properties;

public class PropertiesCustom extends Properties
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.URIPrefixNamingScheme");
    final ServletRequest servletRequest;

    PropertiesCustom(ServletRequest servletRequest)
    {
        this.servletRequest = servletRequest;
    }

    protected String runGetterChain(Object request, String getterChain)
    {
        // A null result covers both a chain that failed and a getter that returned null. Both
        // cases are logged at debug level and give null.
        Object getterChainObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);
        if (getterChainObj == null)
        {
            logger.debugParams("Error executing getter chain [{}] on request object", new Object[]{getterChain});
            return null;
        } else
        {
            return String.valueOf(getterChainObj);
        }
    }

    @Override
    public String getProperty(String key, String defaultValue)
    {
        // The defaultValue argument is ignored, so a chain that fails yields null rather than the
        // default.
        return runGetterChain(servletRequest.getRequest(), key);
    }
}
