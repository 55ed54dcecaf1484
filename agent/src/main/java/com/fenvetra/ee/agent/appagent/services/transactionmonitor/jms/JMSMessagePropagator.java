/*
 * Adapts a JMS message, held as a plain Object, to the OtelPropagator interface so trace context
 * can be read from and written to its properties, with both directions delegated to
 * JMSMessageReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JMSMessagePropagator implements OtelPropagator<Object>
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.JMSMessagePropagator");
	private final Object jmsMessage;
	/**
	 * Stays null when the one-argument constructor is used, and is handed to setHeader on every
	 * write.
	 */
	private final Object invokedObject;

	public JMSMessagePropagator(Object jmsMessage)
	{
		this.jmsMessage = jmsMessage;
		this.invokedObject = null;
	}
	
	public JMSMessagePropagator(Object invokedObject, Object jmsMessage)
	{
		this.jmsMessage = jmsMessage;
		this.invokedObject = invokedObject;
	}	

	@Override
	public Object getCarrier()
	{
		return jmsMessage;
	}

	@Override
	public Iterable<String> keys(Object carrier)
	{
		// Key enumeration is not supported
		return null;
	}

	@Override
	public String get(Object jmsMessage, String key)
	{
		// Reads from the carrier argument, which need not be the stored message.
		return JMSMessageReflector.getStringProperty(jmsMessage, key);
	}

	@Override
	public void set(Object jmsMessage, String key, String value)
	{
		// Passes this class's logger so the reflector can report problems while setting the
		// header.
		JMSMessageReflector.setHeader(invokedObject, jmsMessage, key, value, logger);
	}

}
