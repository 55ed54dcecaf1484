/*
 * Names a transaction as the web service name, a dot, then the WSDL port; service "Svc" with port
 * "P" gives "Svc.P".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class ServiceAndPortNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		// A null part appears as the text "null" in the concatenated result.
		return soapPayload.getWebServiceName() + "." + soapPayload.getWSDLPort();
	}
}
