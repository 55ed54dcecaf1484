/*
 * Typed accessors for entries of the wrapped JMS map message held in the inherited messageObject.
 * Each getter passes the entry name and the matching JMSPropertyType to
 * JMSMessageReflector.getMapMessageValue, then casts and unboxes the result to its primitive or
 * String return type. itemExists asks the same reflector whether an entry is present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class MapMessage extends JavaJMSMessage {
	/**
	 * Default constructs a new JMS Map message.
	 */
	public MapMessage() {
		messageType = MessageType.MAP;
	}

	/**
	 * Under Java unboxing rules, a null result from the reflector throws NullPointerException
	 * here. A value of another boxed type throws ClassCastException.
	 */
	public boolean getBoolean(String name) {
		return (Boolean) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.BOOLEAN, name);
	}

	public byte getByte(String name) {
		return (Byte) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.BYTE, name);
	}

	public char getChar(String name) {
		return (Character) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.CHARACTER, name);
	}

	public double getDouble(String name) {
		return (Double) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.DOUBLE, name);
	}

	public float getFloat(String name) {
		return (Float) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.FLOAT, name);
	}

	public int getInt(String name) {
		return (Integer) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.INT, name);
	}

	public long getLong(String name) {
		return (Long) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.LONG, name);
	}

	public short getShort(String name) {
		return (Short) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.SHORT, name);
	}

	public String getString(String name) {
		return (String) JMSMessageReflector.getMapMessageValue(messageObject,
				JMSPropertyType.STRING, name);
	}

	public boolean itemExists(String name) {
		return JMSMessageReflector.itemExistsInMapMessage(messageObject,
				name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("MapMessage [");
		// The base class text is wrapped, giving output of the form "MapMessage [...]".
		sb.append(super.toString());
		sb.append(']');

		return sb.toString();
	}
}
