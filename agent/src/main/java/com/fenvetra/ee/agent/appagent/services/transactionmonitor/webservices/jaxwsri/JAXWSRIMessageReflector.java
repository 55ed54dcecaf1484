/*
 * Reads endpoint details for a JAX-WS RI call by reflection, from a packet object and the invoked
 * Method. The service name is the QName from the packet's endpoint field, read through
 * getServiceName. The operation name is the @WebMethod operationName, falling back to the Java
 * method name. The WSDL port is a fixed text. The transport URL, WSDL file and SOAP action all
 * throw UnsupportedOperationException, so callers must not ask for them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.QNameUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;

public class JAXWSRIMessageReflector implements IEndPointReflector {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JAXWSRIMessageReflector");
	
	private final Method method;
	private final Object packet;

	public JAXWSRIMessageReflector(Object packet, Object method) {
		// The cast happens here, so a second argument that is not a Method fails with
		// ClassCastException at construction rather than on use.
		this.method = (Method) method;
		this.packet = packet;
	}

	@Override
	public String getWebServiceName() {
		try {
			// endpoint held by the packet
			Object endpoint = ReflectionUtility.getField(packet, "endpoint");
			// QName
			Object serviceName = ReflectionUtility.invokeSimpleGetter(endpoint, "getServiceName");

			return QNameUtil.getName(serviceName);
		} catch (ReflectionException e) {
			// A ReflectionException whose isCached is true is dropped silently; only the others
			// are logged.
			if (!e.isCached()) {
				logger.warn("Error getting web service name", e);
			}
		}
		// Reached only after a reflection failure, so callers get an empty name instead of an
		// exception.
		return "";
	}
	
	@Override
	public String getOperationName() {
		String retValue = "";
		try {
			retValue = (String) ReflectionUtility.getAnnotationElement(method, "javax.jws.WebMethod", "operationName");
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("Error getting operation name ", e);
			}
		}
		// A failed annotation lookup leaves retValue as "", and an empty annotation value is
		// treated the same way. In both cases the Java name is used: a method getQuote with
		// @WebMethod and no operationName gives "getQuote".
		if (StringOperations.isEmpty(retValue)) {
			retValue = this.method.getName();
		}

		return retValue;
	}
	
	@Override
	public String getWSDLPort() {
		return "WSDL Port";
	}
	
	@Override
	public String getTransportURL() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getWSDLFile() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getSoapAction() {
		throw new UnsupportedOperationException();
	}

}
