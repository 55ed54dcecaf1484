/*
 * Brackets a Logback method with an error marker on the current business transaction's
 * RequestLogContext: the marker is set on entry and cleared on exit.
 * LogbackFormattedMessageInterceptor reports a formatted message only while that marker is set.
 * When there is no transaction context, or the interceptor is disabled, nothing changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

/**
 * <b>LogbackFormattedMessageMarkerInterceptor</b>
 *
 * <p/>Interceptor for marking an error associated to Logback.
 */
public class LogbackFormattedMessageMarkerInterceptor extends AFastTrackedMethodInterceptor {

    private final static String NAME = "com.fenvetra.LogbackFormattedMessageMarkerInterceptor";
    private final static String DESC = "logger.LogbackFormattedMarker";
    private final static int ID = FastInterceptorClassRegistry.Id.LogbackFormattedMessageMarkerInterceptor.ordinal();

    /**
     * Indicates if this interceptor is disabled
     */
    private static boolean disabled = false;

    /**
     * Returns null because begin and end share no state; the end callback looks the context up
     * again.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        RequestLogContext requestLogContext = btContext == null ? null : btContext.getLoggerContext();
        
        if (!disabled && btContext != null) {
            requestLogContext.setErrorMarker(true);
        }
        return null;
    }

    /**
     * Clearing here keeps a marker that the formatted message interceptor did not consume from
     * carrying over into later logging on the same transaction.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        RequestLogContext requestLogContext = btContext == null ? null : btContext.getLoggerContext();
        
        if (!disabled && btContext != null) {
            requestLogContext.setErrorMarker(false);
        }
    }

    /**
     * Returning true asks for onMethodEndTracked to be called, and that callback is where the
     * marker gets cleared.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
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
        LogbackFormattedMessageMarkerInterceptor.disabled = disabled;
    }


}
