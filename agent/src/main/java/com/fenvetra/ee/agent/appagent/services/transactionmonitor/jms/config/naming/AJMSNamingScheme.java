/*
 * Abstract base for the JMS naming schemes: each subclass derives a name string from a payload,
 * optionally using the given properties map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;

import java.util.Map;

/**
 * Base class for all JMS based naming schemes
 */
public abstract class AJMSNamingScheme implements INamingScheme {

	@Override
	abstract public String getName(IMatchPointPayload payload, Map<String,String> properties);

}
