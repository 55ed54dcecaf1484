package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;

public class SpringWSRequestReflector implements IEndPointReflector {
	/**
	 * This string is added to the WebServiceName and returned as the PortName
	 */
	public static final String PORT_NAME_SUFFIX = "HttpPort";

	/**
	 * The request object whose class name is used as the operation name
	 */
	private Object requestObject;

	/**
	 * Constructs a RequestReflector using requestObject
	 * 
	 * @param requestObject
	 */
	public SpringWSRequestReflector(Object requestObject) {
		this.requestObject = requestObject;
	}

	/*
	 * Returns a fixed service name.
	 */
	@Override
	public String getWebServiceName() {
		// Every request gets the same service name, so the port is always "serviceHttpPort".
		String webServiceName = "service";
		return webServiceName;
	}

	/*
	 * Returns the service name plus the port name suffix.
	 */
	@Override
	public String getWSDLPort() {
		String webServiceName = getWebServiceName();
		return webServiceName + PORT_NAME_SUFFIX;
	}

	@Override
	public String getOperationName() {
		// A null request object makes this throw NullPointerException when the operation name is
		// read.
		String operationName = requestObject.getClass().getSimpleName();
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
