/*
 * Names a JMS payload by its correlation ID, ignoring the properties map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;

import java.util.Map;

/**
 * Naming scheme for correlation id
 */
public class CorrelationIDNamingScheme extends AJMSNamingScheme {


	@Override
	public String getName(IMatchPointPayload payload, Map<String,String> properties) {

		// The payload must be a JavaJMSMessage; any other type makes this cast throw
		// ClassCastException.
		JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
		return jmsMessage.getJmsCorrelationID();
	}

}
