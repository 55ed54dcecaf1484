/*
 * Reads and writes JMS messages and destinations only through reflection, so the agent never links
 * against javax.jms directly. Callers pass raw message, listener and destination objects. Getters
 * return a default ("", null or false) when reflection fails, and log only exceptions that are not
 * cached. Header writes go through the private setHeader, which can fall back to a
 * copy-clear-restore rewrite of a read-only message when the invoking object's package is allowed.
 * initDestination classifies a destination as temporary queue, temporary topic, queue or topic,
 * and readDestination then fills the caller's JMSDestination, optionally prefixing the name with
 * the listener class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSDestination;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyTypeHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JMSMessageReflector
        extends JMSConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSMessageReflector");

    /**
     * Parameter types for two-String setters such as setStringProperty(name, value).
     */
    private static final Class[] STRING_SETTER_CLASS_PARAM = new Class[] {String.class, String.class};

    /**
     * Parameter types for single-String calls: the property and map getters, propertyExists and
     * itemExists.
     */
    private static final Class[] STRING_GETTTER_CLASS_PARAM = new Class[] {String.class};

    /**
     * Agent-side classes returned by getMessageClass, one per recognised message kind;
     * JavaJMSMessage is the fallback.
     */
    private static final Class<?> TEXT_MESSAGE_CLASS = TextMessage.class;
    private static final Class<?> MAP_MESSAGE_CLASS = MapMessage.class;
    private static final Class<?> JAVA_JMS_MESSAGE_CLASS = JavaJMSMessage.class;

    public static final String REWRITING_LOGGER_CONTEXT = "com.fenvetra.tm.jms.ReadonlyRewriting_JMSMessageReflector";
    private static final IADLogger rewritingLogger = ADLoggerFactory.getLogger(REWRITING_LOGGER_CONTEXT);
    /**
     * Set when a rewrite fails. It is private and only ever set to true here, so after the first
     * failure no later read-only message is rewritten.
     */
    private static boolean sawErrorWhileRewriting = false;
    /**
     * Markers cut from listener simple names in readDestination; everything from the first
     * occurrence onward is dropped, e.g. "OrderListener$$Lambda$42" becomes "OrderListener".
     */
    private static final List<String> classNamesToBeTrimmed = Arrays.asList("$$Lambda$", "$$$endpoint");

    private JMSMessageReflector() {
    }

    /**
     * Throws IllegalArgumentException for objects that are not messages, so the JavaJMSMessage
     * init methods fail before they store any state.
     */
    public static void checkIfJMSMessage(Object message) {
        if (!isJMSMessage(message)) {
            throw new IllegalArgumentException("Object " + message.getClass() + " not an instance of " +
                    "javax.jms.Message");
        }
    }

    /**
     * Returns false both when the object is not a javax.jms.Message and when that interface cannot
     * be loaded from the object's class loader; in the second case, debug logging also dumps the
     * object's methods.
     */
    public static boolean isJMSMessage(Object message) {
        try {
            if (ReflectionUtility.isAssignableFrom("javax.jms.Message", message)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            logger.warn("Failed to load " + "javax.jms.Message" + " class with classloader of object: " + message.getClass() +
                ", Exception:" + e);
            if (logger.isDebugEnabled()) {
                ReflectionUtility.printAllMethods(message.getClass());
            }
        }
        return false;
    }

    /**
     * TextMessage is tested before MapMessage, so an object implementing both is treated as text;
     * anything else maps to the generic JavaJMSMessage class.
     */
    public static Class getMessageClass(Object message) {
        if (AgentReflectionUtility.implementsInterface(message.getClass(), "javax.jms.TextMessage")) {
            return TEXT_MESSAGE_CLASS;
        } else if (AgentReflectionUtility.implementsInterface(message.getClass(), "javax.jms.MapMessage")) {
            return MAP_MESSAGE_CLASS;
        } else {
            return JAVA_JMS_MESSAGE_CLASS;
        }
    }

    /**
     * Returns "" when the reflective call fails; a null correlation ID from the message itself is
     * passed through unchanged.
     */
    public static String getJMSCorrelationID(Object message) {

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(message, "getJMSCorrelationID");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting JMS correlation ID" + e.getMessage(), e);
            }
        }
        return "";
    }

    public static String getStringProperty(Object messageObject, String name) {
        return (String) getMessageProperty(messageObject, JMSPropertyType.STRING, name);
    }

    /**
     * The getter name is built as "get" + the type's ID + "Property", so an ID of Int would call
     * getIntProperty(String). The result is null on failure, unlike getMapMessageValue, which
     * yields "".
     */
    public static Object getMessageProperty(Object message, JMSPropertyType jmsPropertyType, String propertyName) {
        Object propertyValue = null;
        try {
            propertyValue = ReflectionUtility.invokeMethod(message, "get" +
                    JMSPropertyTypeHelper.getID(jmsPropertyType) + "Property",
                    STRING_GETTTER_CLASS_PARAM, new Object[] {propertyName});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logMessagePropertyReflectionException(e, propertyName, logger);
            }
        }

        return propertyValue;
    }

    /**
     * Like getMessageProperty but without the "Property" suffix, which matches MapMessage item
     * getters such as getString(name); the default on failure is "" rather than null.
     */
    public static Object getMapMessageValue(Object message, JMSPropertyType keyTypeJMS, String name) {
        Object propertyValue = "";

        try {
            propertyValue = ReflectionUtility.invokeMethod(message,
                    "get" + JMSPropertyTypeHelper.getID(keyTypeJMS), STRING_GETTTER_CLASS_PARAM,
                    new Object[] {name});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logMessagePropertyReflectionException(e, name, logger);
            }
        }

        return propertyValue;
    }

    /**
     * Yields false when the call fails, so a reflection error reads the same as an absent
     * property.
     */
    public static boolean propertyExists(Object message, String name) {
        boolean exists = false;
        try {
            exists = (Boolean) ReflectionUtility.invokeMethod(message,
                    "propertyExists", STRING_GETTTER_CLASS_PARAM, new Object[] {name});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error checking message property [" + name + "] -" + e.getMessage(), e);
            }
        }

        return exists;
    }

    /**
     * MapMessage counterpart of propertyExists, calling itemExists; a failure also yields false.
     */
    public static boolean itemExistsInMapMessage(Object message, String name) {
        boolean exists = false;
        try {
            exists = (Boolean) ReflectionUtility.invokeMethod(message,
                    "itemExists", STRING_GETTTER_CLASS_PARAM, new Object[] {name});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error checking map message property [" + name + "] -" + e.getMessage(), e);
            }
        }

        return exists;
    }

    /**
     * Returns "" on failure; a null body from getText is returned as null.
     */
    public static String getTextMessageText(Object message) {
        String text = "";
        try {
            text = (String) ReflectionUtility.invokeSimpleGetter(message, "getText");

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting text message [" + e.getMessage(), e);
            }
        }

        return text;
    }

    /**
     * Writes the agent's correlation header under the property "singularityheader" through the
     * private setHeader path, with no caller tracing.
     */
    public static void setTransactionHeader(Object invokedObject, Object message, String transactionHeader) {
        setHeader(invokedObject, message, "singularityheader", transactionHeader);
    }

    /**
     * Propagates the W3C trace-context keys; like the transaction header, these go through the
     * same read-only fallback.
     */
    public static void setTraceparentHeader(Object invokedObject, Object message, String traceparentHeader) {
        setHeader(invokedObject, message, "traceparent", traceparentHeader);
    }

    public static void setTracestateHeader(Object invokedObject, Object message, String tracestateHeader) {
        setHeader(invokedObject, message, "tracestate", tracestateHeader);
    }

    /**
     * Sets any header (for example the OpenTelemetry propagation keys) the way the agent's own
     * headers are set; the caller's logger traces the key written.
     */
    public static void setHeader(Object invokedObject, Object message, String headerName, String header, IADLogger callerLogger) {
        if (callerLogger != null && callerLogger.isTraceEnabled()) {
            callerLogger.trace("Setting JMS message property [" + headerName + "]");
        }
        setHeader(invokedObject, message, headerName, header);
    }

    /**
     * Tries a plain setStringProperty first. Only a ReflectionException whose cause is
     * javax.jms.MessageNotWriteableException can lead to a rewrite, and only when the invoking
     * object's package is in the allow-list. For uncached errors, a not-writable failure outside
     * the list logs an error that names the node property to change, and any other failure logs a
     * warning.
     */
    private static void setHeader(Object invokedObject, Object message, String headerName, String header) {
        try {
            setStringProperty(message, headerName, header);
        } catch (ReflectionException e) {
            try {
                if ((e.getCause() != null) &&
                        ReflectionUtility.isAssignableFrom("javax.jms.MessageNotWriteableException", e.getCause())) {
                    Set<String> allowedPackages = JMSExitPointDelegate.getPackagesWhichAllowRewriting();
                    String packageName = "";
                    if (invokedObject != null) {
                        packageName = invokedObject.getClass().getPackage().getName();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking to see if the invoked object [" + ((invokedObject == null) ? "<null>" : invokedObject.getClass()) +
                                "] is in the set of packages which allow overwriting: " + allowedPackages);
                    }
                    if (allowedPackages.contains(packageName)) {
                        logger.debug("Attempting to set header on read-only JMS message");
                        setHeaderWithRewriting(message, headerName, header);
                    } else if (!e.isCached()) {
                        rewritingLogger.error("MessageNotWriteableException caught while setting transaction header." +
                                " To attempt modification of the read-only JMS message, add the object's package (" +
                                packageName + ") to the " + "jms-packages-allowed-for-rewriting" + " node property.");
                    }
                } else if (!e.isCached()) {
                    logger.warn("Error setting transaction header [" + header + "] -" + e.getMessage(), e);
                }
            } catch (ClassNotFoundException e1) {
                // Reached only when the MessageNotWriteableException class itself cannot be
                // loaded; the original setter exception is the one logged.
                logger.warn("Error in checking for MessageNotWriteableException cause", e);
            }

        }
    }

    /**
     * Snapshots every property with getObjectProperty, then calls clearProperties, which under the
     * JMS API makes a received message's properties writable again. It then restores the snapshot
     * and finally writes the header. The snapshot must come before the clear, or the existing
     * values are lost.
     */
    private static void setHeaderWithRewriting(Object message, String headerName, String header) {
        if (sawErrorWhileRewriting) {
            return;
        }
        try {
            // Raw Enumeration of property names; each one is read back as an Object so its
            // original type survives the restore.
            Enumeration propNames = (Enumeration) ReflectionUtility.invokeMethod(message, "getPropertyNames");
            HashMap copiedProps = new HashMap();
            while (propNames.hasMoreElements()) {
                String propName = (String) propNames.nextElement();
                Object val = ReflectionUtility.invokeMethod(message, "getObjectProperty", Types.STRING_CLASS_ARRAY,
                        new Object[] {propName});
                copiedProps.put(propName, val);
            }
            ReflectionUtility.invokeMethod(message, "clearProperties");
            Iterator iterator = copiedProps.keySet().iterator();
            while (iterator.hasNext()) {
                String propName = (String) iterator.next();
                ReflectionUtility.invokeMethod(message, "setObjectProperty", Types.STRING_OBJECT_CLASS_ARRAY,
                        new Object[] {propName, copiedProps.get(propName)});
            }
            setStringProperty(message, headerName, header);
        } catch (ReflectionException e) {
            // One failure disables rewriting for every later call.
            sawErrorWhileRewriting = true;
            if (!e.isCached()) {
                logger.error("error setting header with message copy [" + header + "] -" + e.getMessage(), e);
            }
        }
    }

    /**
     * Throws ReflectionException to the caller so setHeader can inspect the cause and choose the
     * fallback.
     */
    private static void setStringProperty(Object message, String name, String value) throws ReflectionException {
        ReflectionUtility.invokeMethod(message, "setStringProperty",
                STRING_SETTER_CLASS_PARAM, new Object[] {name, value});
    }

    /**
     * Same TextMessage-before-MapMessage order as getMessageClass; anything else is OBJECT.
     */
    public static MessageType getMessageType(Object message) {
        if (AgentReflectionUtility.implementsInterface(message.getClass(), "javax.jms.TextMessage")) {
            return MessageType.TEXT;
        }
        if (AgentReflectionUtility.implementsInterface(message.getClass(), "javax.jms.MapMessage")) {
            return MessageType.MAP;
        }
        return MessageType.OBJECT;
    }

    /**
     * Fills and returns the caller's jmsDestination, or returns the shared UNKNOWN_DESTINATION
     * when nothing can be classified.
     */
    public static JMSDestination initDestination(Object listenerObject, Object destinationObject,
                                                 JMSDestination jmsDestination, String vendorName, String methodName) {
        // Without a destination, a listener still supplies a name: OrderListener yields
        // "OrderListener.onMessage" as both names, with type UNKNOWN.
        if (destinationObject == null) {
            if (listenerObject != null) {
                String listenerClassName = listenerObject.getClass().getSimpleName() + "." +
                        "onMessage";
                jmsDestination.init(MessageDestinationType.UNKNOWN, listenerClassName, listenerClassName);
                return jmsDestination;
            } else {
                return JMSDestination.UNKNOWN_DESTINATION;
            }
        }

        boolean isTopic = false;
        boolean isQueue = false;
        boolean isTempQueue = false;
        boolean isTempTopic = false;

        // WebLogic destinations are classified by their own isQueue and isTopic getters; the
        // temporary flags stay false on this path.
        if (JMSProviderResolver.isWeblogic(vendorName)) {
            try {
                // String.valueOf followed by parseBoolean turns a null or non-Boolean result into
                // false.
                isQueue = Boolean.parseBoolean(String.valueOf(ReflectionUtility.invokeSimpleGetter(destinationObject,
                        "isQueue")));
                isTopic = Boolean.parseBoolean(String.valueOf(ReflectionUtility.invokeSimpleGetter(destinationObject,
                        "isTopic")));
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.warn("Error in determining destination type" + " destination class name :" +
                            destinationObject.getClass().getName(), e);
                }
            }

        } else {
            try {
                // Each check loads the JMS interface through the destination's own class loader.
                // If a load throws, flags already computed keep their values and the remaining
                // ones stay false.
                isTopic = isClassOfTypeTopic(destinationObject);
                isQueue = isClassOfTypeQueue(destinationObject);
                isTempQueue = isClassOfTypeTempQueue(destinationObject);
                isTempTopic = isClassOfTypeTempTopic(destinationObject);
                // if it's both but the requesting method is "publish" we know it's a topic
                if (isTopic && isQueue) {
                    if ("publish".equals(methodName)) {
                        isQueue = false;
                    }
                }

            } catch (ClassNotFoundException e) {
                logger.warn("Failed to load JMS class", e);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("For JMS server :" + vendorName + ": isQueue :" + isQueue + ": " +
                    "isTopic :" + isTopic + ":");
        }

        // Temporary checks come first because TemporaryQueue and TemporaryTopic extend Queue and
        // Topic; the fixed names "Temporary Queue" and "Temporary Topic" are used in place of the
        // destination's own name.
        if (isTempQueue) {
            return readDestination(listenerObject, jmsDestination, "Temporary Queue",
                    MessageDestinationType.QUEUE, vendorName);
        }

        if (isTempTopic) {
            return readDestination(listenerObject, jmsDestination, "Temporary Topic",
                    MessageDestinationType.TOPIC, vendorName);
        }

        // A destination that is both a queue and a topic resolves as a queue here unless the
        // method was publish.
        if (isQueue) {
            return readQueue(listenerObject, destinationObject, jmsDestination, vendorName);
        }

        if (isTopic) {
            return readTopic(listenerObject, destinationObject, jmsDestination, vendorName);
        }

        // Reached when no flag is set, including after a class-load or reflection failure.
        return JMSDestination.UNKNOWN_DESTINATION;
    }

    /**
     * Class.forName with initialize=true on the destination's loader throws ClassNotFoundException
     * when that loader cannot see javax.jms.
     */
    private static boolean isClassOfTypeTopic(Object destination) throws ClassNotFoundException {
        Class jmsTopicClass = Class.forName("javax.jms.Topic", true,
                destination.getClass().getClassLoader());

        return jmsTopicClass.isAssignableFrom(destination.getClass());
    }

    private static boolean isClassOfTypeQueue(Object destination) throws ClassNotFoundException {
        Class jmsQueueClass = Class.forName("javax.jms.Queue", true,
                destination.getClass().getClassLoader());

        return jmsQueueClass.isAssignableFrom(destination.getClass());
    }

    private static boolean isClassOfTypeTempTopic(Object destination) throws ClassNotFoundException {
        Class jmsTopicClass = Class.forName("javax.jms.TemporaryTopic", true,
                destination.getClass().getClassLoader());

        return jmsTopicClass.isAssignableFrom(destination.getClass());
    }

    private static boolean isClassOfTypeTempQueue(Object destination) throws ClassNotFoundException {
        Class jmsQueueClass = Class.forName("javax.jms.TemporaryQueue", true,
                destination.getClass().getClassLoader());

        return jmsQueueClass.isAssignableFrom(destination.getClass());
    }

    /**
     * A failed getTopicName leaves the name as "", which is still passed on to readDestination.
     */
    private static JMSDestination readTopic(Object listenerObject, Object destinationObject,
                                            JMSDestination jmsDestination, String vendorName) {

        String destinationName = "";

        try {
            destinationName = (String) ReflectionUtility.invokeSimpleGetter(destinationObject
                    , "getTopicName");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("error getting topic name " + e.getMessage(), e);
            }
        }

        return readDestination(listenerObject, jmsDestination, destinationName,
                MessageDestinationType.TOPIC, vendorName);
    }

    /**
     * Same as readTopic, but uses getQueueName and logs failures at error level.
     */
    private static JMSDestination readQueue(Object listenerObject, Object destination,
                                            JMSDestination jmsDestination, String vendorName) {
        String destinationName = "";
        try {
            destinationName = (String) ReflectionUtility.invokeSimpleGetter(destination,
                    "getQueueName");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("error getting queue name " + e.getMessage(), e);
            }
        }

        return readDestination(listenerObject, jmsDestination, destinationName,
                MessageDestinationType.QUEUE, vendorName);

    }

    /**
     * The second init argument gets the listener-prefixed form when one is built, otherwise the
     * plain name; the third argument always gets the plain name.
     */
    private static JMSDestination readDestination(Object listenerObject, JMSDestination jmsDestination,
                                                  String destinationName,
                                                  MessageDestinationType type, String vendorName) {
        // WebLogic names keep only the part after the last '!', so "SystemModule!OrdersQueue"
        // becomes "OrdersQueue"; with no '!', lastIndexOf gives -1 and the whole name is kept.
        if (JMSProviderResolver.isWeblogic(vendorName)) {
            destinationName = destinationName.substring(destinationName.lastIndexOf('!') + 1,
                    destinationName.length());
        }
        String destinationNameForBT = null;
        // Only listener classes accepted by JMSMessageConfiguration get the
        // "SimpleName:destination" form, e.g. "OrderListener:OrdersQueue". A null or unaccepted
        // listener leaves destinationNameForBT null.
        if (listenerObject != null && JMSMessageConfiguration.canAddJMSListenerForBTnaming(listenerObject.getClass().getName()) ) {
            String className = listenerObject.getClass().getSimpleName();
            // Only the first marker found in the list is cut.
            for (String classNameToBeTrimmed : classNamesToBeTrimmed) {
                if (className.contains(classNameToBeTrimmed)) {
                    className = className.substring(0, className.indexOf(classNameToBeTrimmed));
                    break;
                }
            }
            destinationNameForBT = className + ":" + destinationName;
            if (logger.isDebugEnabled()) {
                logger.debug("Destination Name resolved to "+destinationName);
            }
        }
        if (destinationNameForBT != null) {
            return jmsDestination.init(type, destinationNameForBT, destinationName);
        }
        return jmsDestination.init(type, destinationName, destinationName);
    }

    /**
     * Logging is skipped when the cause's own cause has a message containing "2471". A
     * ReflectionException with no cause, or with any other nested message, is always logged with
     * the property name.
     */
    protected static void logMessagePropertyReflectionException(ReflectionException re, String propertyName,
                                                                IADLogger adLogger) {
        Throwable cause = re.getCause();
        if (cause != null) {
            Throwable nestedCause = cause.getCause();
            if (nestedCause != null && nestedCause.getMessage() != null && nestedCause.getMessage().contains("2471")) {
                return;
            }
        }
        adLogger.warn("error getting message property [" + propertyName + "] -" + re.getMessage(), re);
    }
}
