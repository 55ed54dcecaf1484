/*
 * Names a transaction from the payload's transport URL, shaped by the scheme's properties through
 * UriOperations.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;

import java.util.Map;

public class ServiceUrlNamingScheme extends AWebServiceNamingScheme {
	public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
		// Unlike the sibling schemes this checks the type first, so a non-SOAP or null payload
		// returns null instead of throwing.
		if ((matchPointPayload instanceof SOAPPayload)) {
			SOAPPayload soapPayload = (SOAPPayload) matchPointPayload;
			String serviceUrl = soapPayload.getTransportURL();
			if (serviceUrl != null) {
				// The properties map decides how the URL is reduced to a name.
				return UriOperations.applyNamingScheme(serviceUrl, properties);
			}
		}
		return null;
	}
}
