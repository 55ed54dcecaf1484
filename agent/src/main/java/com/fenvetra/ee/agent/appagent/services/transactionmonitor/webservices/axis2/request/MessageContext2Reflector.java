/*
 * Answers endpoint questions for one Axis2 message context held from construction: service name,
 * port name, operation name, SOAP action and transport URL. It gets them through reflection and
 * the shared Axis service and operation accessors. A lookup that hits a ReflectionException logs a
 * warning only when the exception is not marked cached, then returns an empty string. The static
 * getProperty and setProperty helpers read and write context properties by key without creating a
 * reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.accessors.AxisOperationAccessor;
import com.fenvetra.ee.util.accessors.AxisServiceAccessor;

public class MessageContext2Reflector implements IEndPointReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MessageContext2Reflector");

    public MessageContext2Reflector(Object messageContext)  {
        this.messageContext = messageContext;
    }
    public static final String MESSAGE_CONTEXT_GET_AXIS_SERVICE_METHOD = "getAxisService";
    public static final String MESSAGE_CONTEXT_GET_OPERATION_METHOD = "getAxisOperation";
    public static final String MESSAGE_CONTEXT_GET_SOAP_ACTION_METHOD = "getSoapAction";
    public static final String SERVICE_GET_NAME = "getName";
    public static final String OPERATION_GET_NAME = "getName";
    public static final String PORT_NAME_SUFFIX = "HttpPort";
    
    private Object messageContext;
    
    /**
     * Shared accessor instances that read names from the reflected service and operation objects.
     */
    private static final AxisServiceAccessor AXIS_SERVICE_ACCESSOR = AxisServiceAccessor.getInstance();
    private static final AxisOperationAccessor AXIS_OPERATION_ACCESSOR = AxisOperationAccessor.getInstance();
    
    
    @Override
    public String getWebServiceName()    {
        try {
            Object axisService = ReflectionUtility.invokeSimpleGetter(messageContext, MESSAGE_CONTEXT_GET_AXIS_SERVICE_METHOD);
            return AXIS_SERVICE_ACCESSOR.getWebServiceName(axisService);
        } catch (ReflectionException e)   {
            if(!e.isCached())  {
                logger.warn("Error getting web service name " + e.getMessage(), e);
            }
        }
        
        return "";
    }

 
    @Override
    public String getWSDLPort() {
        
        // The port is derived rather than read: a service named "StockQuote" gives
        // "StockQuoteHttpPort", and a failed name lookup gives just "HttpPort".
        String webServiceName = getWebServiceName();
        return webServiceName + PORT_NAME_SUFFIX;
    }
   
    @Override
    public String getOperationName()   {
        try {
            Object axisOperation = ReflectionUtility.invokeSimpleGetter(messageContext, MESSAGE_CONTEXT_GET_OPERATION_METHOD);
            Object opNameQName = AXIS_OPERATION_ACCESSOR.getOperationName(axisOperation);
            // The operation accessor yields a qualified name object, which QNameUtil reduces to
            // the returned name string.
            return QNameUtil.getName(opNameQName);
        }
        catch (ReflectionException e) {
            if(!e.isCached())  {
                logger.warn("error getting operation name" + e.getMessage(), e);
            }
        }
        
        return "";
    }
    
    @Override
    public String getTransportURL()    {
        try {
            // Reuses the client-side address lookup against the message context, which gives an
            // empty string when no address is found; any Throwable from it is rethrown wrapped in
            // UnsupportedOperationException.
            String url = Axis2RPCClientServiceInfo.getServiceURL(messageContext);
            return url;
        } catch(Throwable t)   {
            throw new UnsupportedOperationException(t);
        }
    }
    @Override
    public String getWSDLFile() {
        // Always throws, so callers of IEndPointReflector cannot get a WSDL file from this
        // implementation.
        throw new UnsupportedOperationException();
    }
    @Override
    public String getSoapAction() {
        String returnString = "";
        try {
            returnString = (String) ReflectionUtility.invokeSimpleGetter(messageContext, MESSAGE_CONTEXT_GET_SOAP_ACTION_METHOD);
            // A null action becomes an empty string, matching the failure result.
            if(returnString==null)  {
                returnString = "";
            }
        } catch (ReflectionException e) {
            if(!e.isCached())  {
                logger.warn("error getting soap action" + e.getMessage(), e);
            }
        }
        
        return returnString;
    }

    public static Object getProperty(Object messageContext, String headerKey)   {
        try {
            Object propertyValue = ReflectionUtility.invokeMethod(messageContext, "getProperty", Types.STRING_CLASS_ARRAY, new Object[]  {headerKey});
            return propertyValue;
        } catch (ReflectionException e)  {
            if(!e.isCached())  {
                logger.warn("Failed to get header from MessageContext", e);
            }
        }
        
        // Null covers both a missing property and a failed reflective call; callers cannot tell
        // the two apart.
        return null;
    }

    
    public static void setProperty(Object messageContext, String headerKey, Object headerValue)    {
        
        try {
            // Failures are logged and swallowed, so the caller gets no signal that the property
            // was not set.
            ReflectionUtility.invokeMethod(messageContext, "setProperty", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]  {headerKey, headerValue});
            
        } catch (ReflectionException e)  {
            if(!e.isCached())  {
                logger.warn("Failed to set header on MessageContext", e);
            }
        }
    }
}
