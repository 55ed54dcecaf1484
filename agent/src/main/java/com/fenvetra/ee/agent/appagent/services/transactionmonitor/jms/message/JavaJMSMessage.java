/*
 * Wraps one JMS message seen at a receive or send point. It keeps the message, the listener or
 * sender, the destination object and the method name, then derives the provider's vendor name from
 * them. An init method has to run before initDestination, which hands these fields to
 * JMSMessageReflector.initDestination to fill the inherited jmsDestination; reset clears them
 * before delegating to the superclass. On send, the destination is looked up on the sender first
 * and on the message only as a fallback. getSocketEvent extracts connection details for ActiveMQ
 * and HornetQ messages only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket.ActiveMQSocketUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket.HornetMQSocketUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class JavaJMSMessage
        extends AJMSMessage
        implements IMatchPointPayload, ISocketEventRequest {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSMessagePayload");

    /**
     * Sender getters that _initOnSend tries in this order; the first non-null result wins.
     */
    private static final String[] GET_LOGICAL_DESTINATION_METHODS =
            new String[] {"getDestination", "getQueue", "getTopic"};

    /**
     * Returned by getDestinationNameForQPID when the exchange name cannot be read.
     */
    private static final String UNKNOWN_DESTINATION = "unknown-destination";

    private Object listenerObject;
    private Object destinationObject;
    private Object senderObject;
    private String vendorName = null;
    private String methodName;

    /**
     * Matches the exact class name first, and otherwise defers to
     * AgentReflectionUtility.extendsFromClass for subclasses.
     */
    public static boolean instanceOf(Object o, String clazz) {
        if (o.getClass().getName().equals(clazz)) {
            return true;
        }

        return AgentReflectionUtility.extendsFromClass(o.getClass(), clazz);
    }

    /**
     * Clears the fields declared here, then calls super.reset for the inherited state.
     */
    @Override
    public void reset() {
        listenerObject = null;
        destinationObject = null;
        senderObject = null;
        vendorName = null;
        methodName = null;
        super.reset();
    }

    /**
     * Receive path: the destination comes only from the message's getJMSDestination. If that
     * fails, destinationObject is left as it was, and since this path sets no sender, the vendor
     * name may come from the message class.
     */
    public void initOnReceive(Object message, Object messageListener, String methodName, IADLogger logger) {
        JMSMessageReflector.checkIfJMSMessage(message);

        messageObject = message;
        listenerObject = messageListener;
        this.methodName = methodName;
        try {
            destinationObject = ReflectionUtility.invokeSimpleGetter(message,
                    "getJMSDestination");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting destination from message " + e.getMessage(), e);
            }
        }
        resolveVendorName();
    }

    // Unlike onReceive, in onSend, we first look for the destination on the sender, then on the message object.
    public void initOnSend(Object message, Object messageSender, String methodName, IADLogger logger) {
        JMSMessageReflector.checkIfJMSMessage(message);

        _initOnSend(message, messageSender, methodName, logger);
        resolveVendorName();
    }

    /**
     * Stops at the first sender getter that returns non-null. If all three are absent or return
     * null, it tries getJMSDestination on the message, and a failure there leaves the destination
     * null.
     */
    protected void _initOnSend(Object message, Object messageSender, String methodNameArg, IADLogger logger) {
        messageObject = message;
        senderObject = messageSender;
        methodName = methodNameArg;
        for (int i = 0; i < GET_LOGICAL_DESTINATION_METHODS.length; i++) {
            String method = GET_LOGICAL_DESTINATION_METHODS[i];
            destinationObject = getDestinationIfMethodExists(senderObject, method, logger);
            if (null != destinationObject) {
                return;
            }
        }
        // In case none of the methods work, calling the method on the message object anyway, to see if it works.
        try {
            destinationObject = ReflectionUtility.invokeSimpleGetter(messageObject,
                    "getJMSDestination");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting destination from message " +
                        AgentReflectionUtility.getClassName(messageObject.getClass()), e);
            }
        }
    }

    /**
     * Probes with getMethodOrField so a getter the sender lacks is never invoked; an absent method
     * returns null and the caller's loop moves on.
     */
    private Object getDestinationIfMethodExists(Object senderObject, String getDestinationMethod, IADLogger logger) {
        Object destinationMethod = ReflectionUtility.getMethodOrField(senderObject, getDestinationMethod);
        if (destinationMethod == null) {
            if (logger.isTraceEnabled()) {
                logger.trace(getDestinationMethod + " method does not exist");
            }
            return null;
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(getDestinationMethod + " method exists");
            }
            return getDestination(senderObject, getDestinationMethod, logger);
        }
    }

    /**
     * A NoSuchMethodException cause is logged at info as a likely JMS 1.0.2 or JMS 2.0
     * simplified-API sender, and uncached failures are also logged at warn; in every failure case
     * null is returned.
     */
    private Object getDestination(Object senderObject, String getDestinationMethod, IADLogger logger) {
        Object destinationObject = null;
        try {
            destinationObject = ReflectionUtility.invokeSimpleGetter(senderObject, getDestinationMethod);
        } catch (ReflectionException e) {
            if (e.getCause() instanceof NoSuchMethodException) {
                logger.info("Method " + getDestinationMethod + " not available in " +
                    AgentReflectionUtility.getClassName(senderObject.getClass()) +
                    ", possibly JMS 1.0.2 implementation or using JMS 2.0 simplified API");
            }
            if (!e.isCached()) {
                logger.warn("Error getting destination from Sender " +
                        AgentReflectionUtility.getClassName(this.senderObject.getClass()), e);
            }
        }
        return destinationObject;
    }

    /**
     * Variant for callers that already hold the destination, so no lookup is made on the sender or
     * the message.
     */
    public void initOnSend(Object message, Object messageSender, Object destination, String methodName) {
        JMSMessageReflector.checkIfJMSMessage(message);

        messageObject = message;
        senderObject = messageSender;
        destinationObject = destination;
        this.methodName = methodName;
        resolveVendorName();
    }

    /**
     * Uses the first non-null of destination, sender and message for the class name; if all three
     * are null, the previous vendorName is kept.
     */
    private void resolveVendorName() {
        if (destinationObject != null) {
            vendorName = JMSProviderResolver.getVendorName(destinationObject.getClass().getName());

        } else if (senderObject != null) {
            vendorName = JMSProviderResolver.getVendorName(senderObject.getClass().getName());

        } else if (messageObject != null) {
            vendorName = JMSProviderResolver.getVendorName(messageObject.getClass().getName());

        }
    }

    public String getVendorName() {
        return vendorName;
    }

    /**
     * Relies on an init method having set the fields; with no destination and no listener, the
     * reflector returns UNKNOWN_DESTINATION and jmsDestination is left untouched.
     */
    @Override
    protected void initDestination() {
        JMSMessageReflector.initDestination(listenerObject, destinationObject, jmsDestination,
                vendorName, methodName);
    }

    public Object getMessageListener() {
        return listenerObject;
    }

    public Object getDestinationObject() {
        return destinationObject;
    }

    /**
     * Produces "JMSMessage [messageType=..., destination= [...]]"; the two closing brackets end
     * the destination part and the outer block.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("JMSMessage [");
        sb.append("messageType=").append(getMessageType());
        sb.append(", destination= [").append(getDestination());
        sb.append(']');
        sb.append(']');
        return sb.toString();
    }

    /**
     * Returns null when there is no message, when the message is neither an ActiveMQ nor a HornetQ
     * type (logged at debug), or when extraction throws a ReflectionException.
     */
    @Override
    public SocketEvent getSocketEvent() {
        try {
            if (messageObject == null) {
                return null;
            }
            if (instanceOf(messageObject, "org.apache.activemq.command.Message")) {
                return ActiveMQSocketUtil.getSocketEventFromActiveMQ(messageObject);
            }
            if (instanceOf(messageObject, "org.hornetq.jms.client.HornetQMessage")) {
                return HornetMQSocketUtil.getSocketEventFromHornetMQ(messageObject);
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Could not extract socketEvent from JMS message", e);
            }
            return null;
        }
        logger.debug("Socket retrieval from message [" +
                messageObject.getClass() + "] not supported.");
        return null;
    }

    /**
     * Walks the dotted field path "_destination._exchangeName" on the sender and uses the exchange
     * name as the QPID destination; a null result maps to "unknown-destination".
     */
    public String getDestinationNameForQPID() {
        Object exchangeNameObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(senderObject, "_destination._exchangeName");
        if (exchangeNameObj == null) {
            logger.debug("error while getting exchange name");
            return UNKNOWN_DESTINATION;
        }
        return String.valueOf(exchangeNameObj);
    }
}
