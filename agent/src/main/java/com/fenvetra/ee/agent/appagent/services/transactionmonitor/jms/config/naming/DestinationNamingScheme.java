/*
 * Names a JMS payload after its destination's getBTName() value; the properties map is not used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

/**
 * This naming scheme returns the destination name as the JMS message payload name
 */ 
public class DestinationNamingScheme extends AJMSNamingScheme {
	
   /**
    * Static logger shared by all instances; isDebugEnabled is checked before the debug call, so
    * the message string is built only when debug output is on.
    */
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.DestinationNamingScheme");


	@Override
	public String getName(IMatchPointPayload payload, Map<String,String> properties) {

		JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
		if ( logger.isDebugEnabled() )
			logger.debug("returning jms destination name ["+jmsMessage.getDestination().getBTName()+"]");
		return jmsMessage.getDestination().getBTName();
	}

}
