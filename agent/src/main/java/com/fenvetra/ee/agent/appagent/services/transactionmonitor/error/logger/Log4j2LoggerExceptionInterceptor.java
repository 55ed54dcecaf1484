package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * <b>Log4j2LoggerExceptionInterceptor</b>
 *
 * <p/>Interceptor for achieving tracking of errors logged through the log4j2
 * <code>error</code> and <code>fatal</code> methods with exceptions
 */
public class Log4j2LoggerExceptionInterceptor extends ALoggerExceptionInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.Log4j2LoggerExceptionInterceptor");

    private final static String NAME = "com.fenvetra.Log4j2LoggerExceptionInterceptor";
    private final static String DESC = "logger.Log4j2-Exception";
    private final static int ID = FastInterceptorClassRegistry.Id.Log4j2LoggerExceptionInterceptor.ordinal();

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

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Log4j2 puts the throwable last. Needing at least two arguments ensures it is not the
        // message itself, so for example error("x", ex) yields ex.
        if (disabled) return null;

        //if this method was called with more than one parameter and the last one is a Throwable, that is the exception
        //CHECKSTYLE:OFF
        if ((paramValues.length >= 2) && (paramValues[paramValues.length - 1] instanceof Throwable)) {
            //CHECKSTYLE:ON
            return (Throwable) paramValues[paramValues.length - 1];
        }
        return null;
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if (disabled) return null;

        // Passing true tells getMessage to skip the trailing throwable and read the argument
        // before it.
        return Log4j2LoggerMessageInterceptor.getMessage(paramValues, true);
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return getDefaultLoggerName(invokedObject);
    }

    public static void setDisabled(boolean disabled) {
        Log4j2LoggerExceptionInterceptor.disabled = disabled;
    }
}
