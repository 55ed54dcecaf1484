/*
 * Provides the "Spring WS" vendor name to the shared web-service backend resolver base and
 * extracts a call's target URI from its intercepted arguments. isInitialized returns true
 * unconditionally. The static getURI is also used by SpringWebServiceInvokeInfo to build the
 * service URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringWebServiceBackendResolver extends AWebserviceBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.SpringWebServiceBackendResolver");

    @Inject
    public SpringWebServiceBackendResolver()
    {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    protected String getVendorName()
    {
        return "Spring WS";
    }

    public static URI getURI(Object[] paramValues)
    {
        if (paramValues == null || paramValues.length <= 2)
            return null;
        if (paramValues[0] instanceof String)
        {
            try
            {
                return new URI((String) paramValues[0]);
            }
            catch (URISyntaxException e)
            {
                if (logger.isDebugEnabled())
                    logger.error(paramValues[0] + " is not a URI!");

                return null;
            }
        }

        Object webserviceConnection = paramValues[1];
        if (webserviceConnection != null)
        {
            try
            {
                Object uri = ReflectionUtility.invokeSimpleGetter(webserviceConnection, "getUri");
                if (!(uri instanceof URI))
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Object " + uri + " is not instance of java.net.URI");

                    return null;
                }

                return (URI) uri;
            }
            catch (ReflectionException e)
            {
                // The error is written only when the exception's isCached() is false; null is
                // returned either way.
                if (!e.isCached())
                    logger.error("Error fetching getURI from object: " + webserviceConnection.getClass().getName());

                return null;
            }
        }

        return null;
    }
}
