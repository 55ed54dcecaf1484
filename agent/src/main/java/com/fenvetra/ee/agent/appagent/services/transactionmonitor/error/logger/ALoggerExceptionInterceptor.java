package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Class Implements the interception of Exceptions in the Logger.
 *
 */
public abstract class ALoggerExceptionInterceptor extends ALoggerInterceptor {
    /**
     * Flag that drives debug level prints
     */
    private static final boolean DEBUG = false;

    /**
     * Final so subclasses supply only the Throwable and message; reporting and context building
     * stay in one place.
     */
    @Override
    protected final IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // A null Throwable means the call carries no exception, so nothing is reported and the
        // context stays unmarked.
        Throwable t = getThrown(invokedObject, methodName, paramValues, transformationId);
        if (t != null) {
            String message = getMessage(invokedObject, methodName, paramValues, transformationId);
            return reportExceptionError(btContext, loggerName, t, message);
        }
        return null;
    }

    /**
     * This method will be used by log interceptors to report an exception. It is static so it can also be
     * used by other code, such as the Custom Logger interceptor.
     *
     * @param btContext the transaction context used for error reporting
     * @param loggerName name of the logger which generated the exception
     * @param t Throwable to report...
     * @param message the message for the error.
     * @return the error object created....
     */
    public static IErrorObject reportExceptionError(IBTContext btContext, String loggerName, Throwable t, String message) {
        // With an empty logger name the context is the bare message, e.g. "Timeout"; otherwise it
        // is "loggerName::message", e.g. "app.db::Timeout".
        String context = message;
        if (StringOperations.isNotEmpty(loggerName)) {
            context = loggerName + CONTEXT_SEPARATOR + message;
        }
        IErrorObject errorObject = ErrorObjectFactory.getErrorObject(t, context);
        // The error is reported to the error monitor here, before the caller marks the logger
        // context as captured.
        TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(errorObject);
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting Exception [" + t.toString() + "], for CTC [" + btContext.getCurrentTransaction() + "]");
        }
        return errorObject;
    }

    /**
     * Returns the Throwable passed to the logger call, or null when the call has none.
     */
    protected abstract Throwable getThrown(Object invokedObject, String methodName, Object[] paramValues, int transformationId);

    protected abstract String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId);


}
