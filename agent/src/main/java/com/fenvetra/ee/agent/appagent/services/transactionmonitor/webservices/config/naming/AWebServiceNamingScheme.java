/*
 * Declares the shared contract for web-service naming schemes: each subclass turns a match-point
 * payload, plus optional string properties, into a transaction name string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

import java.util.Map;

public abstract class AWebServiceNamingScheme implements INamingScheme {
	public abstract String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties);
}
