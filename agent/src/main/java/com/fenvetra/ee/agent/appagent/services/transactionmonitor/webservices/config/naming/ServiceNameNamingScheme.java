/*
 * Names a transaction after the web service name alone, returning the payload's value unchanged,
 * which may be null or empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class ServiceNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		// A non-SOAP payload fails the cast above with ClassCastException.
		return soapPayload.getWebServiceName();
	}
}
