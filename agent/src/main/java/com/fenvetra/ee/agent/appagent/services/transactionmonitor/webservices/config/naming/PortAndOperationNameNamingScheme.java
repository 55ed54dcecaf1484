/*
 * Names a transaction as the WSDL port, a dot, then the operation name; port "P" with operation
 * "op" gives "P.op".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class PortAndOperationNameNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
		// String concatenation turns a null part into the text "null" instead of failing, so a
		// null port gives "null.op".
		return soapPayload.getWSDLPort() + "." + soapPayload.getOperationName();
	}
}
