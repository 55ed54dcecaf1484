/*
 * Builds the invocation details for an intercepted Axis call whose first argument is the message
 * context and whose target is the call object. The constructor wraps paramValues[0] in a
 * message-context reflector inside a SOAPPayload, and wraps the invoked object in a CallObject;
 * the later getters read from these. The service name is read separately from the context's
 * wsdl.service property and memoised. The operation name comes from the payload and falls back to
 * the call object only when that value is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class AxisServiceInvokeInfo extends AWebServiceInvokeInfo {
	/**
	 * Memoised service name. It stays null until getWebServiceName first completes and is non-null
	 * afterwards ("" on failure), so the reflective lookup runs at most once per instance.
	 */
	String serviceName = null;

	public static final String MESSAGE_CONTEXT_GET_PROPERTY_METHOD = "getProperty";
	public static final String WSDL_SERVICE_PROPERTY = "wsdl.service";
	public static final String SERVICE_GET_NAME_METHOD = "getServiceName";
	/**
	 * Single-argument array for getProperty(String), built once and reused.
	 */
	private static final Object[] WSDL_PROPERTY_VALUE = new Object[] { WSDL_SERVICE_PROPERTY };
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.AxisServiceInvokeInfo");

	private SOAPPayload soapRequest;
	private CallObject callObject;

	public AxisServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		super(invokedObject, className, methodName, paramValues);
		// paramValues must have at least one element, holding the message context; an empty array
		// throws ArrayIndexOutOfBoundsException here.
		AxisMessageContextReflector messageReflector = new AxisMessageContextReflector(paramValues[0]);
		this.soapRequest = new SOAPPayload(messageReflector);
        CallObjectReflector callObjectReflector = new CallObjectReflector(invokedObject);
        this.callObject = new CallObject(callObjectReflector);
	}

	/**
	 * @return The name of this WebService service as per wsdl:service node
	 */
	public String getWebServiceName() {
		if (serviceName != null) {
			return serviceName;
		}

		try {
			// getProperty("wsdl.service") returns the WSDL service object. Its getServiceName
			// result is passed to QNameUtil.getName to get the plain name.
			Object service = ReflectionUtility.invokeMethod(paramValues[0], MESSAGE_CONTEXT_GET_PROPERTY_METHOD,
					Types.STRING_CLASS_ARRAY, WSDL_PROPERTY_VALUE);
			Object qnameService = ReflectionUtility.invokeSimpleGetter(service, SERVICE_GET_NAME_METHOD);
			if (qnameService != null) {
				serviceName = QNameUtil.getName(qnameService);
				if (logger.isDebugEnabled()) {
					logger.debug("Identified service name for Axis service [" + serviceName + "]");
				}
			} else {
				serviceName = "";
			}
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("Error getting web service name", e);
			} // just swallow
			// Storing "" after a failure also means later calls return it directly and do not
			// retry the lookup.
			serviceName = "";
		}

		return serviceName;
	}

	public String getServiceURL() {
		String serviceURL = soapRequest.getTransportURL();
		// A null URL is returned as null; otherwise surrounding whitespace is removed.
		if (serviceURL != null) {
			serviceURL = serviceURL.trim();
		}
		return serviceURL;
	}

	public String getActionName() {
		return soapRequest.getSoapAction().trim();
	}

	public String getOperationName() {
		String operationName = this.soapRequest.getOperationName();
		// Falls back only on null. An empty string from the payload is returned as is, and the
		// call object is not consulted.
		if (operationName == null) {
			return this.callObject.getOperationName();
		} else {
			return operationName;
		}
	}
}
