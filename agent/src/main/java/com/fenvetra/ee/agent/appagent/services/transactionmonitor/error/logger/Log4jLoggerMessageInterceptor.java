/*
 * Captures the message text of log4j error and fatal calls from the first parameter and files it
 * under a key derived from the method name. While the interceptor is enabled, getMessage never
 * returns null: a null argument and a failing toString both fall through to the literal "null".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * <b>Log4jLoggerMessageInterceptor</b>
 *
 * <p/>Interceptor for achieving tracking of errors logged through the log4j
 * <code>error</code> and <code>fatal</code> methods
 */
public class Log4jLoggerMessageInterceptor extends ALoggerMessageInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.Log4jLoggerMessageInterceptor");

    private final static String NAME = "com.fenvetra.Log4jLoggerMessageInterceptor";

    private final static String DESC = "logger.Log4J-Message";

    /**
     * Indicates if this interceptor is disabled
     */
    private static boolean disabled = false;

    private final static int ID = FastInterceptorClassRegistry.Id.Log4jLoggerMessageInterceptor.ordinal();

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return getDefaultLoggerName(invokedObject);
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Case-insensitive match; any other method name yields a null key.
        if (methodName.equalsIgnoreCase("error")) {
            return "Log4J Error Messages";
        } else if (methodName.equalsIgnoreCase("fatal")) {
            return "Log4J Fatal Messages";
        }
        return null;
    }

    /**
     * Return string message from parameters of called method
     */
    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // When disabled, the result is null rather than the "null" text used for missing messages.
        if (disabled) return null;

        Object messageArg = paramValues[0];
        if (messageArg != null) {
            if (messageArg instanceof String) {
                return (String) messageArg;
            } else {
                // toString is caught as Throwable so a failing message object cannot break the
                // application's logging call. The error is logged and the method falls through to
                // return "null".
                try {
                    return messageArg.toString();
                } catch (Throwable e) {
                    logger.error("Error occurred while calling 'toString()' of log message argument", e);
                }
            }
        }

        return "null";
    }

    public static void setDisabled(boolean disabled) {
        Log4jLoggerMessageInterceptor.disabled = disabled;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
