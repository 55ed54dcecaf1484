/*
 * Names a JMS payload by a value read from a map message, with the key taken from the properties
 * map entry "property-name".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MapMessage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

import java.util.Map;

/**
 * This naming scheme returns the value of the configured map message property as the JMS message payload name
 */ 
public class MapMessagePropertyNamingScheme extends AJMSNamingScheme {
	
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MapMessagePropertyNamingScheme");

   public static final String PROPERTY_NAME = "property-name";
	
	
	@Override
	public String getName(IMatchPointPayload payload, Map<String,String> properties) {

		JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
		// The properties map must not be null; an absent "property-name" entry yields null without
		// touching the message.
		String property = properties.get(PROPERTY_NAME);
		if ( logger.isDebugEnabled() )
			logger.debug("looking for map message property ["+property+"]");
		if ( property == null) {
			if ( logger.isDebugEnabled() )
				logger.debug("map message property not found ["+property+"]");
			return null;
		}
		// Only map messages are read; for example with property-name "orderId", a map message
		// holding orderId="A17" returns "A17", while any other message type falls through and
		// returns null.
		if ( jmsMessage.getMessageType() == MessageType.MAP ) {
			MapMessage mapMessage = (MapMessage) jmsMessage;
			String propertyValue = mapMessage.getString(property);
			// A null value from getString also falls through to the null return.
			if ( propertyValue != null ) {
				if ( logger.isDebugEnabled() )
					logger.debug("returning map message property value  ["+propertyValue+"]");
				return propertyValue;
			}
		}
		if ( logger.isDebugEnabled() )
			logger.debug("looking for map message property ["+property+"]");
		if ( logger.isDebugEnabled() )
			logger.debug("map message property not found ["+property+"]");
		return null;
	}

}
