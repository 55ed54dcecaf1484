/*
 * Extracts the message text from log4j2 error and fatal calls and files it under a key chosen from
 * the method name. The static getMessage(paramValues, exception) does the extraction.
 * Log4j2LoggerExceptionInterceptor also calls it, passing true so the message is read from the
 * parameter before the trailing Throwable. Strings are returned as they are, log4j2 Message
 * objects are formatted by calling getFormattedMessage reflectively, and anything else goes
 * through String.valueOf. The static disabled flag turns message extraction off for all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

/**
 * <b>Log4j2LoggerMessageInterceptor</b>
 *
 * <p/>Interceptor for achieving tracking of errors logged through the log4j2
 * <code>error</code> and <code>fatal</code> methods
 */
public class Log4j2LoggerMessageInterceptor extends ALoggerMessageInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.Log4j2LoggerMessageInterceptor");

    private final static String NAME = "com.fenvetra.Log4j2LoggerMessageInterceptor";
    private final static String DESC = "logger.Log4j2-Message";
    private final static int ID = FastInterceptorClassRegistry.Id.Log4j2LoggerMessageInterceptor.ordinal();

    /**
     * Makes the "Message is null" info line appear at most once per loaded class, however many
     * calls pass a null message.
     */
    private final static IAgentAtomicBoolean LIMIT_HIT_LOGGED = new AgentAtomicBooleanImpl(false);
    /**
     * Indicates if this interceptor is disabled
     */
    private static boolean disabled = false;

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Return string message from parameters of called method
     */
    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if (disabled) {
            return null;
        }

        return getMessage(paramValues, false);
    }

    /**
     * The method name is matched case-insensitively, so "Error" and "ERROR" map to the same key;
     * any other name yields null.
     */
    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (methodName.equalsIgnoreCase("error")) {
            return "Log4J Error Messages";
        } else if (methodName.equalsIgnoreCase("fatal")) {
            return "Log4J Fatal Messages";
        }
        return null;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return getDefaultLoggerName(invokedObject);
    }

    /**
     * Example: with exception false and three arguments, the message is paramValues[2]. With
     * exception true it is paramValues[1], the one before the Throwable. An array shorter than the
     * offset yields null.
     */
    protected static String getMessage(Object[] paramValues, boolean exception) {
        //The message is the last parameter, or the one before it when an exception follows.
        int offset = exception ? 2 : 1;
        if (paramValues.length >= offset) {
            Object message = paramValues[paramValues.length - offset];

            if (message == null) {
                if (LIMIT_HIT_LOGGED.compareAndSet(false, true)) {
                    logger.info("Message is null");
                }
                return null;
            }
            if (message instanceof String) {
                return (String) message;
            } else if (AgentReflectionUtility.equalsOrIsAssignableFrom(message.getClass(), "org.apache.logging.log4j.message.Message")) {
                // Message is recognised by class name rather than by a type reference. A
                // reflection failure is logged at debug level and yields null.
                try {
                    return (String) ReflectionUtility.invokeSimpleGetter(message, "getFormattedMessage");
                } catch (ReflectionException e) {
                    logger.debug("Unable to extract formatted message from Message Object", e);
                    return null;
                }
            } else {
                // String.valueOf calls the argument's toString, which is application code. An
                // exception from it is logged and turned into null instead of reaching the logging
                // call.
                try {
                    return String.valueOf(message);
                } catch (Exception e) {
                    logger.error("Unable to return string value of message", e);
                    return null;
                }
            }
        }
        return null;
    }

    public static void setDisabled(boolean disabled) {
        Log4j2LoggerMessageInterceptor.disabled = disabled;
    }
}
