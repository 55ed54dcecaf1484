/*
 * Captures the service name, operation name and endpoint URL of a WebLogic JAX-RPC client call
 * when it is constructed. It gets the message context from the invoked object by reflection, lets
 * WLSJAXRPCMessageReflector read the two names from it, and follows a getter chain for the URL.
 * The getters later return these stored values through StringOperations.defaultIfEmpty with a null
 * default.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class WLSJAXRPCClientServiceInvokeInfo extends AWebServiceInvokeInfo
{
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WLSJAXRPCClientServiceInvokeInfo");
    /**
     * The reflector catches its own failures and returns an empty string, so in this try only
     * getContext or the URL chain can reach the catch; if the chain fails, serviceURL stays null
     * while both names are already set.
     */
    String serviceName; String serviceURL; String opName;
    protected WLSJAXRPCClientServiceInvokeInfo(Object invokedObject, String className, String methodName,
            Object[] paramValues)
    {
        super(invokedObject, className, methodName, paramValues);
        try
        {
            Object msgCtx = ReflectionUtility.invokeSimpleGetter(invokedObject, "getContext");
            WLSJAXRPCMessageReflector reflector = new WLSJAXRPCMessageReflector(msgCtx);
            this.serviceName = reflector.getWebServiceName();
            this.opName = reflector.getOperationName();
            // Calls getConnection, then getTransport on that result, then getEndpointAddress, and
            // casts the final value to String.
            serviceURL = (String) ReflectionUtility.invokeSimpleGetterRecursive
                    (invokedObject, new String[] { "getConnection", "getTransport", "getEndpointAddress" });
            if (logger.isDebugEnabled())
            {
                logger.debug(getServiceURL() + " : " + getWebServiceName() + " : " + getOperationName());
            }
        }
        catch (ReflectionException e)
        {
            // The failure is not rethrown, so construction always completes and the object keeps
            // whichever fields were set before the failure.
            if (!e.isCached())
            {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public String getWebServiceName()
    {
        return StringOperations.defaultIfEmpty(serviceName, null);
    }

    @Override
    public String getServiceURL()
    {
        return StringOperations.defaultIfEmpty(serviceURL, null);
    }
    
    @Override
    public String getOperationName()
    {
        return StringOperations.defaultIfEmpty(opName, null);
    }
}
