/*
 * Describes one intercepted Spring WS client call. The service URL comes from
 * SpringWebServiceBackendResolver.getURI at construction, the service name is the URL's last path
 * segment, and the operation name is the payload class's Castor mapping or else its simple class
 * name. The action name is always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ICastorMappingCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.URI;

public class SpringWebServiceInvokeInfo extends AWebServiceInvokeInfo
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.SpringWebServiceInvokeInfo");
    /**
     * One cache instance shared by every SpringWebServiceInvokeInfo.
     */
    private static final ICastorMappingCache castorMappingCache = CastorMappingCache.getInstance();

    /**
     * Stays null when getURI returns null, for example when there are fewer than three arguments.
     */
    private String serviceURL;

    public SpringWebServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        super(invokedObject, className, methodName, paramValues);

        URI uri = SpringWebServiceBackendResolver.getURI(paramValues);
        if (uri != null)
            this.serviceURL = uri.toString();
    }

    @Override
    public String getWebServiceName()
    {
        try
        {
            String serviceURL;

            serviceURL = getServiceURL();
            if (serviceURL == null)
                return "";
            else
                return serviceURL.substring(serviceURL.lastIndexOf("/") + 1, serviceURL.length());
        }
        catch (IndexOutOfBoundsException e)
        {
            if (logger.isDebugEnabled())
                logger.debug("Could not find service name :", e);
        }
        return "";
    }

    @Override
    public String getServiceURL()
    {
        return serviceURL;
    }

    public String lookupCastorMappingForClass(Class<?> type) {
        return castorMappingCache.getCastorMapping(type.getName());
    }

    /**
     * Fewer than two arguments gives "UnknownOperation". Otherwise a payload of class
     * com.x.OrderRequest with no Castor mapping gives "OrderRequest".
     */
    @Override
    public String getOperationName()
    {
        if (paramValues == null || paramValues.length < 2)
            return "UnknownOperation";

        Class<?> type = paramValues[1].getClass();

        String operationName = lookupCastorMappingForClass(type);

        if (operationName != null) {
            return operationName;
        }

        return type.getSimpleName();
    }

    @Override
    public String getActionName()
    {
        return null;
    }

}
