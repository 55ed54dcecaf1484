/*
 * Pulls the operation name, service name and service namespace out of a CXF invocation by walking
 * chains of no-argument getters reflectively, once, in the constructor, and keeps them for the
 * IWebServiceInvokeInfo getters. The operation comes from the first call parameter, and the
 * service name and URL come from the invoked object; QNameUtil turns each name object into a
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class CXFServiceInvokeInfo implements IWebServiceInvokeInfo
{
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CXFServiceInvokeInfo");

    /**
     * Each array is a getter chain applied in order, with each getter called on the previous
     * result. The URL chain repeats the service-name chain and adds getNamespaceURI, so serviceURL
     * is the namespace URI of the same service name object.
     */
    private static final String[] SERVICE_NAME_GETTER_SEQUENCE = {"getEndpoint","getService","getName"};
    private static final String[] OPERATION_NAME_GETTER_SEQUENCE = {"getOperationInfo","getName"};
    private static final String[] SERVICE_URL_GETTER_SEQUENCE = {"getEndpoint","getService","getName","getNamespaceURI"};

    private String webServiceName;
    private String serviceURL;
    private String operationName;

    public CXFServiceInvokeInfo(Object invokedObject, Object[] paramValues)
    {
        try
        {
            // Requires at least one parameter; an empty array throws here, the catch below absorbs
            // it, and all three fields stay null.
            Object operationQName = ReflectionUtility.invokeSimpleGetterRecursive(paramValues[0], OPERATION_NAME_GETTER_SEQUENCE );
            operationName = QNameUtil.getName(operationQName);

            if (logger.isDebugEnabled())
            {
                logger.debug("operation name obtained" + operationName);
            }


            Object qName = ReflectionUtility.invokeSimpleGetterRecursive(invokedObject, SERVICE_NAME_GETTER_SEQUENCE);
            webServiceName = QNameUtil.getName(qName);


            if (logger.isDebugEnabled())
            {
                logger.debug("web service name obtained" + webServiceName);
            }

            serviceURL = (String) ReflectionUtility.invokeSimpleGetterRecursive(invokedObject, SERVICE_URL_GETTER_SEQUENCE);


            if (logger.isDebugEnabled())
            {
                logger.debug("service URL obtained" + serviceURL);
            }

        }
        catch (Exception e)
        {
            // Any failure stops the remaining lookups: fields assigned before it keep their values
            // and later ones stay null.
            logger.warn("Error getting CXF web service invoke info",e);
        }

    }

    public String getWebServiceName()
    {
        return webServiceName;
    }

    public String getServiceURL()
    {
        return serviceURL;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public String getActionName()
    {
        return null;
    }


}
