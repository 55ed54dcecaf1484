package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * This class extracts the service name, port name and operation name of the Spring WS service.
 * For SOAP requests the names are read from the node of the request payload source.
 * The port name is the service name plus the port name suffix
 * and is returned from getWSDLPort method
 */
public class SpringWSRequestReflectorPost2dot0 implements IEndPointReflector {

	/**
	 * logger
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringWSRequestReflectorPost2dot0");
	/**
	 * This string is added to the WebServiceName and returned as the PortName
	 */
	private static final String PORT_NAME_SUFFIX = "HttpPort";
	/**
	 * This chain is resolved through reflection. A null anywhere along it leaves requestNode null,
	 * and then the request is ignored.
	 */
	private static final String REQUEST_NODE_GETTER_STRING = "getRequest().getPayloadSource().getNode()";
	private static final String NAMESPACE_URI_METHOD = "getNamespaceURI";
	private static final String NODE_NAME_METHOD = "getNodeName";
	private static final String GET_NAME = "getName";
	private static final String ENDPOINT_METHOD = "getMethod";
	private static final String SERVICE_NAME_METHOD = "getDeclaringClass";
	
	private String serviceName;
	private String operationName;

	SpringWSRequestReflectorPost2dot0() {
	}

	/** 
	 * Extract Spring WS service class and operation names
	 * from passed spring WS soap request object.
	 * @param requestObject
	 */
	void extractMethodEndPointDetails(Object requestObject) {
		try {
			if (null == requestObject) {
				logger.debug("Method end-point not available as target object is null.");
				return;
			}
			Object requestNode = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(requestObject, REQUEST_NODE_GETTER_STRING);
			Object xmlNamespaceUri = null;
            if (requestNode != null) {
                xmlNamespaceUri = ReflectionUtility.invokeMethod(requestNode, NAMESPACE_URI_METHOD);
            } else {
                logger.debug("Could not extract requestNode from request object");
            }
			
			//If WS end point details are not available then ignore the request
			if (null == xmlNamespaceUri) {
				logger.debug("Could not extract namespaceURI from request object");
				return;
			}
			
			serviceName = (xmlNamespaceUri.toString()).replaceAll("http.?://", "").replace('/', '.');
			// If getNodeName returns null, toString throws NullPointerException, and the catch
			// below does not handle that.
			operationName = ReflectionUtility.invokeMethod(requestNode, NODE_NAME_METHOD).toString();
			//remove namespace prefix if any
			operationName = removeNamespacePrefix(operationName);
			
			logger.debugParams("Extracted serviceName is {} and operationName is {}", serviceName, operationName);
		} catch (ReflectionException re) {
			if (!re.isCached())
				logger.warn("error in extracting name info from request object" + re.getMessage());
		}
	}
	
	/**
	 * Keeps the text after the first colon. For example "ns2:GetOrder" becomes "GetOrder"; a name
	 * with no colon is returned unchanged.
	 */
	private String removeNamespacePrefix(String value) {
		int ix = value.indexOf(':');
		if (ix < 0) {
			return value;
		}
		return value.substring(ix + 1);
	}

	/** 
	 * Extract Spring WS service class and operation names
	 * from passed spring WS rest request object.
	 * @param handler
	 */
	void extractRESTEndPointDetails(Object handler) {
		try {
			if (null == handler) {
				logger.warn("error getting handler method");
				return;
			}
				
			Object handlerMethod = ReflectionUtility.invokeSimpleGetter(handler, ENDPOINT_METHOD);
			Object service = ReflectionUtility.invokeMethod(handlerMethod, SERVICE_NAME_METHOD);
			serviceName = (String) ReflectionUtility.invokeSimpleGetter(service, GET_NAME);
			operationName = (String) ReflectionUtility.invokeSimpleGetter(handlerMethod, GET_NAME);
		}
		catch (ReflectionException re) {
			if (!re.isCached()) {
				logger.warn("error getting method end point" + re.getMessage(), re);
			}
		}
		// This is logged even after a failure, and then shows whatever names were set before it.
		logger.debugParams("Extracted endpoint details service name {} operation name {}", serviceName, operationName);
	}

	/*
	 * Returns the extracted service name.
	 */

	@Override
	public String getWebServiceName() {
		return serviceName;
	}

	/*
	 * As Spring doesn't provide port name we return  WebServiceName + "HttpPort" constant.
	 */

	@Override
	public String getWSDLPort() {
		// A null service name yields "nullHttpPort" here, because string concatenation turns null
		// into "null".
		String webServiceName = getWebServiceName();
		return webServiceName + PORT_NAME_SUFFIX;
	}

	@Override
	public String getOperationName() {
		return operationName;
	}

	/*
	 * Not supported with Spring WS.
	 */
	@Override
	public String getTransportURL() {
		throw new UnsupportedOperationException();
	}

	/* 
	 * Not supported with Spring WS.
	 */
	@Override
	public String getWSDLFile() {
		throw new UnsupportedOperationException();
	}

	/*
	 * Not supported with Spring WS.
	 */

	@Override
	public String getSoapAction() {
		throw new UnsupportedOperationException();
	}

}
