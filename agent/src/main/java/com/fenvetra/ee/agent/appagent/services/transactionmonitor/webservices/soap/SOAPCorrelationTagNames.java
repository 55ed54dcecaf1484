/*
 * Element names of the soap-correlation-config XML; SOAPCorrelationRuleApplier implements this
 * interface so it can use the names unqualified.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

public interface SOAPCorrelationTagNames 
{ 
	public final static String SOAP_CORRELATION_CONFIG = "soap-correlation-config";
	public final static String SOAP_INCOMING = "soap-incoming"; 
	public final static String INTERCEPT_METHOD = "intercept-method";
	public final static String SOAP_MESSAGE_POINTER = "soap-message-pointer";
	public final static String SOAP_OUTGOING = "soap-outgoing";
}
