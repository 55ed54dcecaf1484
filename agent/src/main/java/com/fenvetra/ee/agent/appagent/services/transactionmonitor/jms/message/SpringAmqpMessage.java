/*
 * Message built from values captured from a Spring AMQP delivery at construction. All fields are
 * final, and the init hooks leave them untouched, so nothing is read from a message object later.
 * The destination is always a queue named after the routing key. Text forms join exchange, queue
 * and routing key with '#'. Property lookups report nothing: propertyExists returns false, and the
 * object and string getters return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSDestination;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

public class SpringAmqpMessage extends JavaJMSMessage {
    private final String receivedExchange;
    private final String consumerQueue;
    private final String receivedRoutingKey;
    private final String correlationID;
    private final String content;
    /**
     * getMessageType returns this value, not the inherited messageType field, which this
     * constructor never sets.
     */
    private final MessageType contentType;
    private final JMSDestination destination;

    /**
     * Constructs a message from the Spring AMQP exchange, queue, routing key, correlation id and content.
     */
    public SpringAmqpMessage(String receivedExchangeName, String consumerQueue, String routingKey, String correlationID, String content, MessageType contentType) {
        this.receivedExchange = receivedExchangeName;
        this.consumerQueue = consumerQueue;
        this.receivedRoutingKey = routingKey;
        this.correlationID = correlationID;
        this.content = content;
        this.contentType = contentType;
        // Both name arguments of the destination receive the routing key. The exchange and
        // consumer queue play no part in it.
        this.destination = new JMSDestination(MessageDestinationType.QUEUE, receivedRoutingKey, receivedRoutingKey);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage#initOnReceive(Object, Object, String, IADLogger)
     */
    @Override
    public void initOnReceive(Object messageObj, Object messageSourceObj,
                              String methodName, IADLogger logger) {
        //do nothing
    }

    /**
     * {@inheritDoc}
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage#initOnSend(Object, Object, String, IADLogger)
     */
    @Override
    public void initOnSend(Object messageObj, Object messageSinkObj,
                           String methodName, IADLogger logger) {
        // do nothing
    }

    /**
     * This overload, taking a separate destination object, also keeps the constructor-captured
     * values as they are.
     */
    @Override
    public void initOnSend(Object messageObj, Object messageSinkObj, Object destinationObj, String methodName) {
        //do nothing
    }

    @Override
    public String toString() {
        // For example, exchange "ex", queue "q1", routing key "rk" and correlation id "c7" give
        // "ex#q1#rk:c7".
        return receivedExchange + '#' + consumerQueue + '#' + receivedRoutingKey + ':' + correlationID;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.IJMSMessage#getDestinationNameForQPID()
     */
    @Override
    public String getDestinationNameForQPID() {
        // The consumer queue is left out here. With the same example values, the result is
        // "ex#rk".
        return receivedExchange + '#' + receivedRoutingKey;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message
     * .IJMSMessage#getJmsCorrelationID()
     */
    public String getJmsCorrelationID() {
        return correlationID;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message
     * .IJMSMessage#getMessageType()
     */
    public MessageType getMessageType() {
        return contentType;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message
     * .IJMSMessage#getDestination()
     */
    public JMSDestination getDestination() {
        return destination;
    }

    public String getContent() {
        return content;
    }

    /**
     * The answer is false for every name, since the constructor captures no message properties.
     */
    public boolean propertyExists(String property) {
        return false;
    }

    public boolean getBooleanProperty(String name) {
        return (Boolean) null;
    }

    public byte getByteProperty(String name) {
        return (Byte) null;
    }

    public double getDoubleProperty(String name) {
        return (Double) null;
    }

    public float getFloatProperty(String name) {
        return (Float) null;
    }

    public int getIntProperty(String name) {
        return (Integer) null;
    }

    public long getLongProperty(String name) {
        return (Long) null;
    }

    public Object getObjectProperty(String name) {
        return null;
    }

    public short getShortProperty(String name) {
        return (Short) null;
    }

    public String getStringProperty(String name) {
        return null;
    }
}
