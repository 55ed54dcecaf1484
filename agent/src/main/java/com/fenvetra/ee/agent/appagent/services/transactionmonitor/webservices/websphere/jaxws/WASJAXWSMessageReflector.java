/*
 * Reads web service details from a WebSphere JAX-WS endpoint context through reflection. The
 * constructor walks from the endpoint context to its request message context and then to the Axis
 * message context, keeping only that last object, and every getter that reflects starts from it.
 * The service name and the port are split out of the Axis service name, the operation name comes
 * from the operation context, and the SOAP action comes straight from the Axis message context.
 * Reflection failures are caught, logged only when the exception reports isCached() as false, and
 * turned into an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxws;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class WASJAXWSMessageReflector implements IEndPointReflector {
	
	 private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASJAXWSMessageReflector");

	    /**
	     * Names of the methods looked up by reflection; each one is called as a no-argument
	     * getter.
	     */
	    public static final String ENDPOINT_CONTEXT_GET_MESSAGE_CONTEXT_METHOD = "getRequestMessageContext";
	    public static final String MESSAGE_CONTEXT_GET_AXIS_MESSAGE_CONTEXT_METHOD = "getAxisMessageContext";
	    public static final String MESSAGE_CONTEXT_GET_SOAP_ACTION_METHOD = "getSoapAction";
	    public static final String MESSAGE_CONTEXT_AXIS_SERVICE_GET_METHOD = "getAxisService";
	    public static final String GET_NAME_METHOD = "getName";
	    public static final String MESSAGE_CONTEXT_OPERATION_CONTEXT_GET_METHOD = "getOperationContext";
	    public static final String OPERATION_CONTEXT_GET_NAME_METHOD = "getOperationName";

	    /**
	     * Stays null when the constructor's reflection fails; every getter then passes null to
	     * ReflectionUtility as the target.
	     */
	    private Object axisMessageContext;
	    private Object endPointDesc;

	    public WASJAXWSMessageReflector(Object endPointContext){
	        try {
	            final Object messageContext = ReflectionUtility.invokeSimpleGetter(endPointContext, ENDPOINT_CONTEXT_GET_MESSAGE_CONTEXT_METHOD);
	            this.axisMessageContext = ReflectionUtility.invokeSimpleGetter(messageContext, MESSAGE_CONTEXT_GET_AXIS_MESSAGE_CONTEXT_METHOD);
	        } catch (ReflectionException e) {
	            // The warning is written only when isCached() is false; either way the reflector
	            // is still built.
	            if (e.isCached() == false) {
	                logger.warn("error getting axis message context" + e.getMessage(), e);
	            }
	        }
	    }
	    
	    @Override
	    public String getWebServiceName() {
	        try {
	            final Object axisService = ReflectionUtility.invokeSimpleGetter(axisMessageContext, MESSAGE_CONTEXT_AXIS_SERVICE_GET_METHOD);
	            // the axis service name has the form <service>.<port>
	            final String name =  (String)ReflectionUtility.invokeSimpleGetter(axisService, GET_NAME_METHOD);
	            // A name such as "Orders.OrdersPort" yields "Orders". A name without a dot yields
	            // an empty string.
	            final int dot = name.indexOf(".");
	            return dot < 0 ? "" : name.substring(0,dot);
	        } catch (ReflectionException e) {
	            if (e.isCached() == false) {
	                logger.warn("error getting web service name" + e.getMessage(), e);
	            }
	        }
	        return "";
	    }

	    @Override
	    public String getWSDLPort(){
	        try {
	            // the port is taken from the part of the axis service name after the first dot
	            final Object axisService = ReflectionUtility.invokeSimpleGetter(axisMessageContext, MESSAGE_CONTEXT_AXIS_SERVICE_GET_METHOD);
	            final String name =  (String)ReflectionUtility.invokeSimpleGetter(axisService, GET_NAME_METHOD);
	            // If the name has no dot, indexOf gives -1, the substring starts at 0 and the
	            // whole name is returned; "Orders.OrdersPort" gives "OrdersPort".
	            return name.substring(name.indexOf(".") + 1, name.length());
	        } catch (ReflectionException e) {
	            if (e.isCached() == false) {
	                logger.warn("error getting port name " + e.getMessage(), e);
	            }
	        }
	        return "";
	    }

	    @Override
	    public String getOperationName() {
	        try {
	            // Takes the operation context from the Axis message context and asks it for its
	            // operation name, cast to String.
	            final Object operationContext = ReflectionUtility.invokeSimpleGetter(axisMessageContext, MESSAGE_CONTEXT_OPERATION_CONTEXT_GET_METHOD);
	            return (String)ReflectionUtility.invokeSimpleGetter(operationContext, OPERATION_CONTEXT_GET_NAME_METHOD);
	        } catch (ReflectionException e) {
	            if (e.isCached() == false) {
	                logger.warn("error getting operation name " + e.getMessage(), e);
	            }
	        }
	        return "";
	    }


		@Override
		public String getTransportURL() {
			// This reflector cannot supply a transport URL; any call throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public String getWSDLFile() {
		    // Likewise, no WSDL file is available from this reflector; any call throws.
		    throw new UnsupportedOperationException();
		}

		@Override
		public String getSoapAction() {
			// Starts empty so that a reflection failure yields an empty SOAP action.
			String returnString = "";
            try {
            	returnString =  (String)ReflectionUtility.invokeSimpleGetter(axisMessageContext, MESSAGE_CONTEXT_GET_SOAP_ACTION_METHOD);

			} catch (ReflectionException e) {
				  if (e.isCached() == false) {
		                logger.warn("error getting soap action" + e.getMessage(), e);
		            }
			}

			return returnString;
		}

	
	
}
