/*
 * Treats the delivery of a JMS message to a listener as a transaction entry point. initPayLoad and
 * isCorrelationHeaderFound both read the first call argument as the message and stop on null or
 * non-JMS values. The payload is a cached JavaJMSMessage from the business-transaction context,
 * filled with the message, the listener and the method name. addDisplayNameForSnapshot later reads
 * that payload to register a readable name for the listener class. All instances share the static
 * mdbClassFound flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageListenerInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * This interceptor's slot in the fast interceptor registry, taken from the enum constant's
     * ordinal, so reordering that enum changes the value.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.MessageListenerInterceptor.ordinal();
    /**
     * Display-name prefixes that addDisplayNameForSnapshot builds into snapshot class mappings.
     */
    public static final String TOPIC_SUBSCRIBER = "Topic Subscriber For ";
    public static final String QUEUE_RECEIVER = "Queue Receiver For ";
    public static final String MDB = "MDB - ";

    private static final String NAME = "com.fenvetra.MessageListenerInterceptor";
    private static final String DESCRIPTION = "entry.jms.MessageListener";

    /**
     * Starts true and is set to false at the first ClassNotFoundException for the message-driven
     * bean interface. After that, no instance tries the lookup again, and every listener is named
     * as a plain receiver or subscriber.
     */
    private static volatile boolean mdbClassFound = true;

    @Inject
    public MessageListenerInterceptor() {}

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        // Only the first argument is inspected, so the intercepted method must take the message as
        // its first parameter; returning null means this call gets no payload.
        Object message = paramValues[0];
        if (message == null) {
            return null;
        }
        if (!JMSMessageReflector.isJMSMessage(message)) {
            if (logger.isDebugEnabled()) {
                logger.debug("message is not instance of javax.jms.Message is of type [" + message.getClass().getName() + "]");
            }
            return null;
        }
        // The instance comes from the context's payload cache for the message's class instead of
        // being constructed here; initOnReceive fills it for this delivery.
        JavaJMSMessage jmsMessage = (JavaJMSMessage) btContext.getCachedPayloadInstance(JMSMessageReflector.getMessageClass(message));
        jmsMessage.initOnReceive(message, invokedObject, methodName, logger);
        return jmsMessage;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // If a mapping already exists for className, the method ends here and skips the reflection
        // and name building below.
        if (TransactionMonitoringService.getTransactionMonitor().getSnapshotService().hasMappingForClassName(className)) {
            return;
        }
        JavaJMSMessage jmsMessage = (JavaJMSMessage) payload;
        Object invokedObject = jmsMessage.getMessageListener();
        boolean isMDB = false;
        if (mdbClassFound) {
            try {
                // True when the listener object is assignable to javax.ejb.MessageDrivenBean; if
                // that interface cannot be loaded, isMDB stays false.
                isMDB = ReflectionUtility.isAssignableFrom("javax.ejb.MessageDrivenBean", invokedObject);
            } catch (ClassNotFoundException e) {
                logger.info("javax.ejb.MessageDrivenBean class not found, message Listener is a simple receiver : " + e);
                mdbClassFound = false;
            }
        }
        String displayName;
        // Any destination type other than QUEUE is named as a topic. For a queue named ORDERS, a
        // plain listener becomes "Queue Receiver For ORDERS", and a message-driven bean becomes
        // "MDB - ", then its EJB name, then " for Queue - ORDERS".
        if (jmsMessage.getDestination().getType() == MessageDestinationType.QUEUE) {
            if (isMDB) {
                displayName = MDB + EJBNameResolver.getEJB30Name(invokedObject) + " for Queue - " + jmsMessage.getDestination().getDestinationName();
            } else {
                displayName = QUEUE_RECEIVER + jmsMessage.getDestination().getDestinationName();
            }
        } else {
            if (isMDB) {
                displayName = MDB + EJBNameResolver.getEJB30Name(invokedObject) + " for Topic - " + jmsMessage.getDestination().getDestinationName();
            } else {
                displayName = TOPIC_SUBSCRIBER + jmsMessage.getDestination().getDestinationName();
            }
        }
        // The mapping is keyed by the listener's runtime class name, with call type
        // JMS_MESSAGE_LISTENER.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(invokedObject.getClass().getName(), CallType.JMS_MESSAGE_LISTENER, displayName);
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object message = paramValues[0];
        if (message == null) {
            return false;
        }
        if (!JMSMessageReflector.isJMSMessage(message)) {
            if (logger.isDebugEnabled()) {
                logger.debug("message is not instance of javax.jms.Message is of type [" + message.getClass().getName() + "]");
            }
            return false;
        }
        // Counts as found whenever the message has a string property named singularityheader, even
        // an empty one.
        String transactionHeader = JMSMessageReflector.getStringProperty(message, "singularityheader");
        return transactionHeader != null;
    }

    @Override
    public String getEntryPointType() {
        return "JMS";
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getPriority() {
        return 9800;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.jms.MessageListenerInterceptor";
    }
}
