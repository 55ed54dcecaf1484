/*
 * Tracks errors logged through JDK logging by reading the LogRecord passed as the first argument
 * of the intercepted method. Only SEVERE records are reported. A record carrying a Throwable goes
 * to the shared exception reporting in ALoggerExceptionInterceptor, together with its message. A
 * record with only a non-empty message is handed to one shared JDKLoggerMessageInterceptor. The
 * static disabled flag, set through setDisabled, switches reporting off for every instance at
 * once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * <b>JDKLoggerInterceptor</b>
 *
 * <p/>Interceptor for achieving tracking of errors and exceptions logged through JDK logging
 */
public class JDKLoggerInterceptor extends ALoggerInterceptor {

    /**
     * Indicates if this interceptor is disabled
     */
    private static boolean disabled = false;

    public static final int ID = FastInterceptorClassRegistry.Id.JDKLoggerInterceptor.ordinal();
    private static final String DESC = "logger.JDK Logger";

    /**
     * Shared by all calls, and it receives the same parameters, so it can read the LogRecord again
     * to choose its error key.
     */
    private final static JDKLoggerMessageInterceptor jdkLoggerMessageIntereceptor = new JDKLoggerMessageInterceptor();

    public IErrorObject onLoggerMethodBeginTracked(
            IBTContext btContext,
            String loggerName,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId) {

        if (disabled) {
            return null;
        }
        IErrorObject eo = null;
        // Expects the intercepted method's first argument to be a LogRecord; a null record reports
        // nothing.
        LogRecord lr = (LogRecord) paramValues[0];
        if (lr != null) {
            Level level = lr.getLevel();
            // Only SEVERE is reported here; every other level, WARNING included, ends with null.
            if ((level.equals(Level.SEVERE))) {
                if (lr.getThrown() != null) {
                    eo = ALoggerExceptionInterceptor.reportExceptionError(btContext, loggerName, lr.getThrown(), lr.getMessage());
                }
                else {
                    // A SEVERE record with no Throwable and a null or empty message also yields
                    // null.
                    if (StringOperations.isNotEmpty(lr.getMessage())) {
                        eo = jdkLoggerMessageIntereceptor.onLoggerMethodBeginTracked(btContext, lr.getMessage(), loggerName, invokedObject, className, methodName, paramValues, transformationId);
                    }
                }
            }
        }
        return eo;
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        // The logger name comes from the LogRecord, not from the invoked logger object.
        LogRecord logRecord = (LogRecord) paramValues[0];
        return logRecord.getLoggerName();
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return "com.fenvetra.JDKLoggerInterceptor";
    }

    public String getDescription() {
        return DESC;
    }

    public static void setDisabled(boolean disabled) {
        JDKLoggerInterceptor.disabled = disabled;
    }
}
