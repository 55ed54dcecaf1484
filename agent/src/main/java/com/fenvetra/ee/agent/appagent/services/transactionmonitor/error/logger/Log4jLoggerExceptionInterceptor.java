/*
 * Reports log4j error and fatal calls that carry an exception, taking the message from the first
 * parameter and the Throwable from the second. The static disabled flag makes both getMessage and
 * getThrown return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * <b>Log4jLoggerExceptionInterceptor</b>
 *
 * <p/>Interceptor for achieving tracking of errors logged through the log4j
 * <code>error</code> and <code>fatal</code> methods with exceptions
 */
public class Log4jLoggerExceptionInterceptor extends ALoggerExceptionInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.Log4jLoggerExceptionInterceptor");

    private final static String NAME = "com.fenvetra.Log4jLoggerExceptionInterceptor";
    private final static String DESC = "logger.Log4J-Exception";

    private static boolean disabled = false;
    
    private final static int ID = FastInterceptorClassRegistry.Id.Log4jLoggerExceptionInterceptor.ordinal();

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return getDefaultLoggerName(invokedObject);
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if (disabled) return null;

        // A non-String message is converted with String.valueOf, so a null first argument becomes
        // the text "null".
        return (paramValues[0] instanceof String) ? (String) paramValues[0] : String.valueOf(paramValues[0]);
    }

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if (disabled) return null;

        // A call with any parameter count other than one takes the second parameter as the
        // Throwable. With exactly one parameter there is no exception, and null is returned.
        if (paramValues.length != 1) return (Throwable) paramValues[1];

        return null;
    }

    public static void setDisabled(boolean disabled) {
        Log4jLoggerExceptionInterceptor.disabled = disabled;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public int getInterceptorId() {
        return ID;
    }
}
