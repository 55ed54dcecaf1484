package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Supplies the SOAP endpoint details for a web service call.
 */
public interface IEndPointReflector
{
	// Web Service SOAP properties
	String getWebServiceName();
	String getWSDLPort();
	String getOperationName();
	String getTransportURL();
	// WSDL
	String getWSDLFile();
	// Soap Action
	String getSoapAction();
}
