package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Class to handle JMS Header reflections
 * 
 */
@Deprecated
class TransactionDelegateHelper {
	
	/**
	 * Get the Singularity Header for the JMS Message
	 */
	static String getSingularityJmsHeader(Object jmsMessage, String reference, IADLogger logger) {
		// Reads the "singularityheader" string property reflectively, so no JMS API type is needed
		// at compile time.
		Object singularityHeaderQuery = JMSMessageReflector.getStringProperty(jmsMessage,"singularityheader");
		// The incoming reference argument is always overwritten; only the message property decides
		// the result, which may be null.
		reference = (String)singularityHeaderQuery;
		
		if(logger.isDebugEnabled()) {
			logger.debug("Sigularity Header >>" + reference);
		}
		
		return reference;
	}
}
