/*
 * Captures the service URL, service name, operation name and action name of an Axis2 client call
 * once, in the constructor, and serves them from final fields. It gets them by reflecting over the
 * operation client. Constructor order matters, because the service name is cut from the URL
 * resolved just before it. No lookup throws on a reflection failure: the URL and service name fall
 * back to an empty string, and the operation and action fall back to the UnresolvedOperationName
 * and UnresolvedActionName markers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

public final class Axis2RPCClientServiceInfo
implements IWebServiceInvokeInfo {
	private static final IADLogger logger =
			ADLoggerFactory.getLogger("com.fenvetra.Axis2RPCClientServiceInfo");

	private static final String[] GET_ACTION_NAME_PARAM_ARRAY = new String[] {"getOptions", "getAction"};
	private static final String[] GET_OPERATION_NAME_PARAM_ARRAY = new String[] {"getOperationContext", "getOperationName"};
	/**
	 * Argument passed to getMessageContext, selecting the outgoing message context when the
	 * client's own options lack the needed value.
	 */
	private static final String[] GET_MESSAGE_CONTEXT_PARAM_ARRAY = new String[] {"Out"};
	private static final String UNRESOLVED_OP = "UnresolvedOperationName";
	private static final String UNRESOLVED_ACTION = "UnresolvedActionName";
	private final String serviceUrl;
	private final String webServiceName;
	private final String operationName;
	private final String actionName;

	public Axis2RPCClientServiceInfo(final Object operationClient) {
		this.serviceUrl = getServiceURL(operationClient);
		this.webServiceName = getWebServiceName(this.serviceUrl);
		this.operationName = getOperationName(operationClient);
		this.actionName = getActionName(operationClient);
	}

	@Override
	public String getWebServiceName() {
		return webServiceName;
	}

	@Override
	public String getServiceURL() {
		return serviceUrl;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	@Override
	public String getActionName() {
		return actionName;
	}

	private String getWebServiceName(final String serviceURL) {
		if (StringOperations.isEmpty(serviceURL)) {
			return "";
		}

		try {
			// Keeps the text after the last slash, so "services/StockQuote" gives "StockQuote".
			// With no slash, lastIndexOf returns -1 and the whole string is kept; a trailing slash
			// gives an empty name.
			return serviceURL.substring(serviceURL.lastIndexOf("/") + 1, serviceURL.length());
		} catch (final IndexOutOfBoundsException wse) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find service name :", wse);
			}
			return "";
		}
	}

	private String getOperationName(final Object operationClient) {
		try {
			String operationName = (String) ReflectionUtility.invokeSimpleGetterRecursive(
					operationClient, GET_OPERATION_NAME_PARAM_ARRAY);

			if (operationName == null) {
				return UNRESOLVED_OP;
			} else if (!operationName.startsWith("anon")) {
				return operationName;
			}
			operationName = getActionName(operationClient);
			if ((operationName == null) || operationName.equals(UNRESOLVED_ACTION)) {
				return UNRESOLVED_OP;
			}
			return operationName;
		} catch (final ReflectionException re) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find operation name :", re);
			}
			return UNRESOLVED_OP;
		}
	}

	private String getActionName(final Object operationClient) {
		try {
			String actionName = (String) ReflectionUtility.invokeSimpleGetterRecursive(operationClient, GET_ACTION_NAME_PARAM_ARRAY);

			// The outgoing message context is consulted only when the client options carry no
			// action. Only on that path is everything up to the last colon stripped, so
			// "urn:getQuote" becomes "getQuote".
			if ((actionName == null) || (actionName.length() == 0)) {
				final Object outgoingMessage = ReflectionUtility.invokeMethod(operationClient, "getMessageContext", Types.STRING_CLASS_ARRAY, GET_MESSAGE_CONTEXT_PARAM_ARRAY);
				actionName = (String) ReflectionUtility.invokeSimpleGetterRecursive(outgoingMessage, GET_ACTION_NAME_PARAM_ARRAY);
				if (actionName == null) {
					return UNRESOLVED_ACTION;
				}
				int index = -1;
				if ((index = actionName.lastIndexOf(":")) == -1) {
					return actionName;
				}
				return actionName.substring(index + 1);
			}
			return actionName;
		} catch (final ReflectionException re) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find action name :", re);
			}
			return UNRESOLVED_ACTION;
		}
	}

	/**
	 * Also used by MessageContext2Reflector. It tries the client first and its outgoing message
	 * context second, and never returns null: a missing address becomes an empty string.
	 */
	public static String getServiceURL(final Object operationClient) {
		String serviceURL = Axis2ClientReflector.getMessageAddress(operationClient);
		if (serviceURL == null) {
			try {
				final Object outgoingMessage =
						ReflectionUtility.invokeMethod(operationClient, "getMessageContext", Types.STRING_CLASS_ARRAY, GET_MESSAGE_CONTEXT_PARAM_ARRAY);
				serviceURL = Axis2ClientReflector.getMessageAddress(outgoingMessage);
			} catch (final ReflectionException re) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not find outgoing message object :", re);
				}
			}
		}
		if (serviceURL == null) {
			serviceURL = "";
		}
		return serviceURL;
	}
}
