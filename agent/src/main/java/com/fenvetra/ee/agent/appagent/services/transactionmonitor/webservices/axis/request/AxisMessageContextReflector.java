/*
 * Reads endpoint details from an Axis message context purely by reflection, with no compile-time
 * reference to Axis types. Each getter calls named methods on the context object, or on objects
 * those methods return, and casts the result to String. Any ReflectionException is logged unless
 * it is flagged as cached, and is then turned into an empty string, so callers get "" instead of
 * an exception. The service name walks context, then service, then service description, then name,
 * and falls back to the target service when that name is null. The context object is fixed at
 * construction and shared by every getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class AxisMessageContextReflector implements IEndPointReflector {

	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.AxisMessageContextReflector");

	public static final String MESSAGE_CONTEXT_GET_OPERATION_METHOD = "getOperation";
	public static final String MESSAGE_CONTEXT_GET_TARGET_SERVICE_METHOD = "getTargetService";
	public static final String MESSAGE_CONTEXT_GET_STRING_PROP_METHOD = "getStrProp";
	public static final String MESSAGE_CONTEXT_GET_SERVICE_METHOD = "getService";
	public static final String MESSAGE_CONTEXT_TRANSPORT_URL_PROPERTY = "transport.url";

	public static final String SOAP_SERVICE_GET_SERVICE_DESC_METHOD = "getServiceDescription";
	public static final String SERVICE_DESC_GET_NAME_METHOD = "getName";

	public static final String OPERATION_DESC_GET_NAME_METHOD = "getName";
	public static final String OPERATION_DESC_GET_SOAP_ACTION_METHOD = "getSoapAction";

	/**
	 * Argument array for getStrProp, built once and reused; at the call site it is paired with
	 * Types.STRING_CLASS_ARRAY to select the method by its parameter types.
	 */
	private static final Object[] GET_STR_PROP_PARAM = new Object[] { MESSAGE_CONTEXT_TRANSPORT_URL_PROPERTY };

	/**
	 * The raw message context as handed in. It is not type-checked, so an object of the wrong type
	 * shows up only when a getter's reflective call fails.
	 */
	private Object messageContext;

	public AxisMessageContextReflector(Object messageContext) {
		this.messageContext = messageContext;
	}

	/**
	 * Chains three getters: getService on the context, getServiceDescription on its result, and
	 * getName on the description. A null name falls back to getWSDLPort, which is the target
	 * service. A reflection failure anywhere in the chain yields "".
	 */
	public String getWebServiceName() {
		try {
			Object soapService = ReflectionUtility.invokeSimpleGetter(messageContext,
					MESSAGE_CONTEXT_GET_SERVICE_METHOD);
			Object serviceDesc = ReflectionUtility.invokeSimpleGetter(soapService,
					SOAP_SERVICE_GET_SERVICE_DESC_METHOD);
			String webServiceName = (String) ReflectionUtility.invokeSimpleGetter(serviceDesc,
					SERVICE_DESC_GET_NAME_METHOD);
			if (webServiceName != null) {
				return webServiceName;
			} else {
				return getWSDLPort();
			}
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("error getting web service name" + e.getMessage(), e);
			}
			// just swallow the reflection exception
			return "";
		}
	}

	/**
	 * The WSDL port is identified by the target service of the message context.
	 * 
	 * @return the WSDL port i.e web service name as identified by Axis 1.4
	 */
	public String getWSDLPort() {
		// Delegates so that both names come from the same getTargetService lookup, including its
		// "" on failure.
		return getTargetService();
	}

	/**
	 * Returns "" both when the context has no operation and when reflection fails. A null name
	 * from the operation description is passed through unchanged, so callers can still see null.
	 */
	public String getOperationName() {
		try {
			Object operationDesc = ReflectionUtility.invokeSimpleGetter(messageContext,
					MESSAGE_CONTEXT_GET_OPERATION_METHOD);
			if (operationDesc == null)
			{
				return "";
			}
			return (String) ReflectionUtility.invokeSimpleGetter(operationDesc,
					OPERATION_DESC_GET_NAME_METHOD);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("error getting operation name" + e.getMessage(), e);
			}
			// just swallow the reflection exception
			return "";
		}
	}

	/**
	 * This reflector does not provide the WSDL file; every call throws
	 * UnsupportedOperationException.
	 */
	public String getWSDLFile() {
		throw new UnsupportedOperationException();
	}

	public String getTargetService() {
		try {
			return (String) ReflectionUtility.invokeSimpleGetter(messageContext,
					MESSAGE_CONTEXT_GET_TARGET_SERVICE_METHOD);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("error getting target service" + e.getMessage(), e);
			}
			// just swallow the reflection exception
			return "";
		}
	}

	/**
	 * Calls getStrProp("transport.url") on the context and returns the value as is, so a null from
	 * that call reaches the caller. A reflection failure gives "" instead.
	 */
	public String getTransportURL() {
		try {
			return (String) ReflectionUtility.invokeMethod(messageContext,
					MESSAGE_CONTEXT_GET_STRING_PROP_METHOD, Types.STRING_CLASS_ARRAY, GET_STR_PROP_PARAM);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("error getting transport URL" + e.getMessage(), e);
			}
			// just swallow the reflection exception
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector
	 * #getSoapAction()
	 */
	public String getSoapAction() {
		// Starts as "" so that a missing operation, a null SOAP action and a reflection failure
		// all produce an empty string rather than null.
		String returnString = "";
		try {
			Object operationDesc = ReflectionUtility.invokeSimpleGetter(messageContext,
					MESSAGE_CONTEXT_GET_OPERATION_METHOD);
			if (operationDesc != null) {
				returnString = (String) ReflectionUtility.invokeSimpleGetter(operationDesc,
						OPERATION_DESC_GET_SOAP_ACTION_METHOD);
				if (returnString == null) {
					returnString = "";
				}
			}
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("error getting Soap Action" + e.getMessage(), e);
			}
			// just swallow the reflection exception
		}
		return returnString;
	}
}
