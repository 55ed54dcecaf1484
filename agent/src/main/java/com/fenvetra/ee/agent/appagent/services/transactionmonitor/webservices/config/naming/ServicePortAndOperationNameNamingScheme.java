/*
 * Names a transaction as service, port and operation joined by dots; service "Svc", port "P" and
 * operation "op" give "Svc.P.op".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class ServicePortAndOperationNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		// Any null part becomes the text "null", so a missing port gives "Svc.null.op".
		return soapPayload.getWebServiceName() + "." + soapPayload.getWSDLPort() + "." + soapPayload.getOperationName();
	}
}
