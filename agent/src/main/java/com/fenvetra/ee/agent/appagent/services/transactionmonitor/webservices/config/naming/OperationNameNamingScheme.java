/*
 * Names a transaction after the SOAP operation alone, returning exactly what the payload reports,
 * so the result can be null or empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class OperationNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		// Assumes the payload is a SOAPPayload; any other type makes this cast throw
		// ClassCastException.
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		return soapPayload.getOperationName();
	}
}
