/*
 * Reads connection details out of Axis2 client objects through reflection, so no Axis2 types are
 * referenced at compile time. The address comes from the getter chain getOptions, getTo,
 * getAddress. The transport URL and proxy settings come from the object's sc field, whose
 * getProperty method is called with a fixed key. Each public method turns a ReflectionException
 * into a null result and logs it only at debug level, so callers must handle null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

/**
 * Intended for reflectively determining the various 'pieces' of about an
 * Axis2 client operation invocation
 * 
 * @see Axis2RPCClientServiceInfo for how it is used
 *
 */
public class Axis2ClientReflector {
	private static final IADLogger logger =
			ADLoggerFactory.getLogger("com.fenvetra." + Axis2ClientReflector.class.getSimpleName());

	private static final Object[] TRANSPORT_URL_PARAM_VALUE = new Object[]{"TransportURL"};
	private static final Object[] PROXY_PARAM_VALUE = new Object[]{"PROXY"};
	/**
	 * Each getter is called on the previous result, and the final value is cast to String; a
	 * non-String address would raise ClassCastException, which is not caught here.
	 */
	private static final String[] GETMESSAGEADDRESS_GETTER_CHAIN = new String[]{"getOptions", "getTo", "getAddress"};

	/**
	 * @param axis2OperationClientObject a reflectively assessed object, it assumes this object already
	 * implements or extends a class which the Axis2 API specifies it should
	 * @return the address, or null.
	 */
	public static String getMessageAddress(final Object axis2OperationClientObject) {
		try {
			return (String) ReflectionUtility.invokeSimpleGetterRecursive(axis2OperationClientObject,
						GETMESSAGEADDRESS_GETTER_CHAIN);
		} catch (final ReflectionException exception) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find message address:", exception);
			}
			return null;
		}
	}

	public static String getTransportURL(final Object operationClientObject) {
		try {
			final Object serviceContextObject = getServiceContext(operationClientObject);
			// A null sc field returns null at once, without attempting the getProperty call.
			if (serviceContextObject == null) {
				return null;
			}
			return (String) ReflectionUtility.invokeMethod(serviceContextObject, "getProperty", Types.STRING_CLASS_ARRAY, TRANSPORT_URL_PARAM_VALUE);
		} catch (final ReflectionException exception) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find transport URL:", exception);
			}
			return null;
		}
	}

	public static Object getProxyProperties(final Object messageContextObject) {
		try {
			final Object serviceContextObject = getServiceContext(messageContextObject);
			if (serviceContextObject == null) {
				return null;
			}
			return ReflectionUtility.invokeMethod(serviceContextObject, "getProperty", Types.STRING_CLASS_ARRAY, PROXY_PARAM_VALUE);
		} catch (final ReflectionException exception) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find proxy URL:", exception);
			}
			return null;
		}
	}

	private static Object getServiceContext(final Object operationClientObject) throws ReflectionException {
		// Reads the field named sc directly rather than through a getter; both getTransportURL and
		// getProxyProperties depend on it.
		return ReflectionUtility.getField(operationClientObject, "sc", true);
	}
}
