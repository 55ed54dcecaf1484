/*
 * Walks a WebLogic message context with reflective getter calls to pull out the web service, WSDL
 * port and operation names. Each lookup starts again from getDispatcher on the stored context,
 * follows its own getter chain to a name object and turns it into text with QNameUtil.getName. A
 * ReflectionException in any chain is caught, logged as a warning unless it reports itself cached,
 * and replaced by an empty string, so callers never see it. The other endpoint methods throw
 * UnsupportedOperationException, so this reflector serves only the three name lookups.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
* Reads service, port and operation names from a WebLogic message context via reflection.
*/
 
public class WLSJAXRPCMessageReflector implements IEndPointReflector
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WLSJAXRPCMessageReflector");
    private static final Class[] STRING_GETTER_CLASS_PARAM =
        { String.class };
    private static final Class[] STRING_SETTER_CLASS_PARAM =
        { String.class, String.class };

    /**
     * Set once by the constructor without a null check, and reflected on afresh by every lookup;
     * no result is cached.
     */
    private Object wlMessageContext;
    public static final String WL_MESSAGE_CONTEXT_GET_PROPERTY_METHOD = "getProperty";
    public static final String SERVICE_NAME_PROPERTY_NAME = "weblogic.wsee.service_name";
    public static final String WL_MESSAGE_CONTEXT_GET_DISPATCHER_METHOD = "getDispatcher";
    public static final String WL_DISPATCHER_GET_OPERATION_METHOD = "getOperation";

    public static final String WL_DISPATCHER_GET_PORT_NAME = "getWsdlPort";
    public static final String WL_WSDL_PORT_GET_TYPE_METHOD = "getPortType";

    public static final String GET_SERVICE_METHOD = "getService";
    public static final String Q_NAME_GET_NAME_METHOD  = "getName";

    public WLSJAXRPCMessageReflector(Object messageContext){
        this.wlMessageContext = messageContext;
    }

    /**
     * Chain: context.getDispatcher(), then getWsdlPort(), then getService(), then getName(), so
     * the service name is reached through the WSDL port.
     */
    public String getWebServiceName()
    {
        try {
            Object dispatcher = ReflectionUtility.invokeSimpleGetter(this.wlMessageContext, WL_MESSAGE_CONTEXT_GET_DISPATCHER_METHOD);
            Object wsdlPort = ReflectionUtility.invokeSimpleGetter(dispatcher, WL_DISPATCHER_GET_PORT_NAME);
            Object wsdlService = ReflectionUtility.invokeSimpleGetter(wsdlPort, GET_SERVICE_METHOD);
            Object qName_ws = ReflectionUtility.invokeSimpleGetter(wsdlService, Q_NAME_GET_NAME_METHOD);
            return QNameUtil.getName(qName_ws);
        } catch (ReflectionException e) {
             if (!e.isCached()) {
                 logger.warn("error getting web service name" + e.getMessage(), e);
             }
            // Failure yields an empty string rather than null; WLSJAXRPCClientServiceInvokeInfo
            // passes empty names through defaultIfEmpty with a null default.
            return "";
        }
    }

    /**
     * Same start as the service lookup but stops at the port: getDispatcher(), getWsdlPort(), then
     * getName() on the port itself.
     */
    public String getWSDLPort()
    {
        try {
            Object dispatcher = ReflectionUtility.invokeSimpleGetter(this.wlMessageContext, WL_MESSAGE_CONTEXT_GET_DISPATCHER_METHOD);
            Object wsdlPort = ReflectionUtility.invokeSimpleGetter(dispatcher, WL_DISPATCHER_GET_PORT_NAME);
            Object qname = ReflectionUtility.invokeSimpleGetter(wsdlPort, Q_NAME_GET_NAME_METHOD);
            return QNameUtil.getName(qname);
        } catch (ReflectionException e) {
            if (!e.isCached()){
                logger.warn("error reading port name" + e.getMessage(), e);
            }
            return "";
        }
    }

    /**
     * Chain: getDispatcher(), then getOperation(), then getName() on the operation.
     */
    public String getOperationName()
    {
        try {
            Object dispatcher = ReflectionUtility.invokeSimpleGetter(this.wlMessageContext, WL_MESSAGE_CONTEXT_GET_DISPATCHER_METHOD);
            Object wsdlOperation = ReflectionUtility.invokeSimpleGetter(dispatcher, WL_DISPATCHER_GET_OPERATION_METHOD);
            Object qname = ReflectionUtility.invokeSimpleGetter(wsdlOperation, Q_NAME_GET_NAME_METHOD);
            return QNameUtil.getName(qname);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error reading operation name" + e.getMessage(), e);
            }
            return "";
        }
    }

    /**
     * This and the methods below throw on every call, so code holding this reflector must not ask
     * it for transport URL, remote address, WSDL file, header data or SOAP action.
     */
    public String getTransportURL()
    {
        throw new UnsupportedOperationException();
    }

    public String getRemoteAddress()
    {
       throw new UnsupportedOperationException();
    }

    public String getWSDLFile()
    {
       throw new UnsupportedOperationException();
    }

    public String getTransactionNameFromHeader()
    {
       throw new UnsupportedOperationException();
    }

    public void addTransactionHeader(String transactionHeader)
    {
       throw new UnsupportedOperationException();
    }

    public String getSoapAction()
    {
       throw new UnsupportedOperationException();
    }
}
