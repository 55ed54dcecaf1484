/*
 * Wraps a JMS message object and reads its type, correlation ID, destination and typed properties
 * through JMSMessageReflector, so the code needs no compile-time link to a JMS API. The type,
 * correlation ID and destination are fetched lazily on first use and cached in fields, and reset()
 * clears those caches so one instance can be reused. Subclasses supply only how the destination is
 * filled in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSDestination;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public abstract class AJMSMessage extends AMatchPointPayload
{
    /**
     * The message being wrapped; every reflective call in this class is made on this object.
     */
    protected Object messageObject;
    protected MessageType messageType;
    protected String jmsCorrelationID;
    /**
     * Created once and reset in place, never replaced, so a reference returned by getDestination
     * stays the same object across reset().
     */
    protected JMSDestination jmsDestination = new JMSDestination();

    /**
     * Clears every cached value, so the next getter call reads the message again instead of
     * returning data from the previous one.
     */
    public void reset()
    {
        this.messageObject     = null;
        this.messageType       = null;
        this.jmsCorrelationID  = null;
        this.jmsDestination.reset();
    }

    public MessageType getMessageType()
    {
        // Null stands for "not read yet". If the reflector itself returns null, the lookup is
        // repeated on every call.
        if (this.messageType == null) initMessageType();
        return this.messageType;
    }

    public JMSDestination getDestination()
    {
        // A null destination name triggers initDestination; if that leaves the name null, it runs
        // again on the next call.
        if (this.jmsDestination.getDestinationName() == null) initDestination();
        return this.jmsDestination;
    }

    protected abstract void initDestination();

    public String getJmsCorrelationID()
    {
        if (this.jmsCorrelationID == null) initCorrelationID();
        return this.jmsCorrelationID;
    }

    public boolean propertyExists(String property)
    {
        return JMSMessageReflector.propertyExists(this.messageObject, property);
    }

    public boolean getBooleanProperty(String name)
    {
        // The reflector result is cast and unboxed, so a null result throws NullPointerException
        // here; the other primitive getters behave the same way.
        return (Boolean) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.BOOLEAN, name);
    }

    public byte getByteProperty(String name)
    {
        return (Byte) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.BYTE, name);
    }

    public double getDoubleProperty(String name)
    {
        return (Double) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.DOUBLE, name);
    }

    public float getFloatProperty(String name)
    {
        return (Float) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.FLOAT, name);
    }

    public int getIntProperty(String name)
    {
        return (Integer) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.INT, name);
    }

    public long getLongProperty(String name)
    {
        return (Long) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.LONG, name);
    }

    public Object getObjectProperty(String name)
    {
        // Returned as is, with no cast, so a null result is passed through to the caller.
        return JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.OBJECT, name);
    }

    public short getShortProperty(String name)
    {
        return (Short) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.SHORT, name);
    }

    public String getStringProperty(String name)
    {
        return (String) JMSMessageReflector.getMessageProperty(this.messageObject, JMSPropertyType.STRING, name);
    }

    private void initMessageType()
    {
        this.messageType = JMSMessageReflector.getMessageType(this.messageObject);
    }

    private void initCorrelationID()
    {
        this.jmsCorrelationID = JMSMessageReflector.getJMSCorrelationID(this.messageObject);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("JMSMessage [");
        // Calls the getters rather than reading the fields, so printing a message triggers the
        // lazy lookups.
        sb.append("messageType=").append(getMessageType());
        sb.append(", destination= [").append(getDestination());
        sb.append(']');
        // The first ']' closes the destination bracket and this one closes the outer "JMSMessage
        // [".
        sb.append(']');
        return sb.toString();
    }
}
