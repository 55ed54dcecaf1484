/*
 * Names a transaction after the WSDL port alone, passing the payload's value through unchanged,
 * including null or empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class PortNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		// The cast requires a SOAPPayload; other payload types throw ClassCastException here.
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		return soapPayload.getWSDLPort();
	}
}
