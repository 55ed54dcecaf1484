/*
 * Captures Logback error messages from the formatted message of the first parameter, but only
 * while an error marker is set on the current request's RequestLogContext.
 * LogbackFormattedMessageMarkerInterceptor sets that marker when its instrumented method is
 * entered and clears it on exit. This interceptor consumes the marker by clearing it before
 * reporting, so one marked call is reported at most once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * <b>LogbackFormattedMessageInterceptor</b>
 *
 * <p/>Interceptor for capturing formatted messages for Logback errors.
 */
public class LogbackFormattedMessageInterceptor extends ALoggerMessageInterceptor {

    private final static String NAME = "com.fenvetra.LogbackFormattedMessageInterceptor";
    private final static String DESC = "logger.LogbackFormattedMessage";
    private final static int ID = FastInterceptorClassRegistry.Id.LogbackFormattedMessageInterceptor.ordinal();

    /**
     * Indicates if this interceptor is disabled
     */
    private static boolean disabled = false;

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        return ALoggerInterceptorHelper.getLoggerDefaultName(invokedObject);
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        if (disabled) return null;

        if (paramValues.length > 0 && paramValues[0] != null) {
            try {
                // getFormattedMessage is called reflectively on the first parameter; a reflection
                // failure is logged and yields null.
                return (String) ReflectionUtility.invokeMethod(paramValues[0], "getFormattedMessage");
            } catch (ReflectionException e) {
                logger.error("Error getting formatted message", e);
            }
        }

        return null;
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return "Logback Error Messages";
    }

    @Override
    protected IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String message, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        RequestLogContext requestLogContext = btContext == null ? null : btContext.getLoggerContext();

        // The btContext null check comes before isErrorMarker, so short-circuiting avoids
        // dereferencing the null requestLogContext derived from it.
        if (disabled || btContext == null || !requestLogContext.isErrorMarker()) return null;

        //Reset error marker only when we're sure we're going to capture it.
        requestLogContext.setErrorMarker(false);

        // The parent builds the error object. The marker is already cleared, so a second logging
        // call inside the same marked method is not reported again.
        return super.onLoggerMethodBeginTracked(btContext, message, loggerName, invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public static void setDisabled(boolean disabled) {
        LogbackFormattedMessageInterceptor.disabled = disabled;
    }
}
