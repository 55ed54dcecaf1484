/*
 * Names a JMS payload by a string message property whose name comes from the properties map entry
 * "property-name"; unlike the map message scheme, any message type is read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

/**
 * This naming scheme returns the value of the configured jms message property
 */ 
public class MessagePropertyNamingScheme extends AJMSNamingScheme {
	
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MessagePropertyNamingScheme");

   public static final String PROPERTY_NAME = "property-name";
	
	
	@Override
	public String getName(IMatchPointPayload payload, Map<String,String> properties) {

		JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
		// The properties map must not be null; without a "property-name" entry the method returns
		// null before reading the message.
		String property = properties.get(PROPERTY_NAME);
		if ( logger.isDebugEnabled() )
			logger.debug("looking for message property ["+property+"]");
		if ( property == null) {
			if ( logger.isDebugEnabled() )
				logger.debug("message property not found ["+property+"]");
			return null;
		}
		// For example property-name "region" and a message property region="EU" yield "EU"; a null
		// value returns null.
		String propertyValue = jmsMessage.getStringProperty(property);
		if ( propertyValue != null ) {
			if ( logger.isDebugEnabled() )
				logger.debug("returning message property value  ["+propertyValue+"]");
			return propertyValue;
		}
		if ( logger.isDebugEnabled() )
			logger.debug("message property not found ["+property+"]");
		return null;
	}

}
