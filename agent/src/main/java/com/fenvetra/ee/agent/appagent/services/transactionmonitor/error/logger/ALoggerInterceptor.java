package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Handles the interception of errors in the Logger - captures of both exceptions and Messages are handles by
 * this class
 *
 */
public abstract class ALoggerInterceptor extends AFastTrackedMethodInterceptor {

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.ALoggerInterceptor");

    protected static final String appDynamicsLogNamePrefix = "com.fenvetra";

    public static final String CONTEXT_SEPARATOR = "::";

    public static final String UNKNOWN_LOGGER = "<Unknown Logger>";

    /**
     * We need the parameters for onMethodBeginTracked()
     *
     **/
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Returns the logger context only when an error was reported, so onMethodEndTracked clears the
     * flag only for the call that set it.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No point processing further if Controller communication not there
        if (!TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isControllerCommunicationActive()) return null;

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        RequestLogContext loggerContext = btContext.getLoggerContext();

        // Once a nested or repeated logger call has captured an error for this request, later
        // calls are ignored until the capturing call ends.
        if (!loggerContext.isCaptured()) {
            String loggerName = getLoggerName(invokedObject, paramValues);
            // An empty name is reported as UNKNOWN_LOGGER and is never checked against the
            // exclusion list.
            if (StringOperations.isEmpty(loggerName)) {
            	loggerName = UNKNOWN_LOGGER;
            } else if (checkIfLogNameToBeExcluded(loggerName)) {
            	return null;
            }

            IErrorObject errorObject = onLoggerMethodBeginTracked(btContext, loggerName, invokedObject, className, methodName, paramValues, transformationId);

            if (errorObject != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reported from Logger " + errorObject);
                }
                // Set only after a non-null error object, so a call that reports nothing leaves
                // later logger calls free to capture.
                loggerContext.setCaptured(true);
                return loggerContext;  // we will need this to clean up in onMethodEnd()
            }
        }
        return null;
    }

    // Reports the error for the intercepted logger call, or returns null if nothing was reported
    protected abstract IErrorObject onLoggerMethodBeginTracked(IBTContext btContext, String loggerName, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

    /**
     * The call stack may have caused the logger to be visited more than once, but we only
     * want to capture the first error, and ignore all others, so unmark the context.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Null state means this call captured nothing, so the flag belongs to another call and
        // must be left alone.
        if (state == null) return;

        RequestLogContext loggerContext = (RequestLogContext) state;
        loggerContext.setCaptured(false);
    }

    /**
     * Return the logger name of the logger, whose method is being invoked.
     *
     * @param invokedObject is the log4j logger instance
     * @return the logger name
     *
     */
    protected abstract String getLoggerName(Object invokedObject, Object[] paramValues);

    /**
     * Shared by every interceptor; replaced as a whole by setExcludeLoggerNames, and null or empty
     * excludes nothing.
     */
    protected static String[] excludeLoggerNames;

    public static void setExcludeLoggerNames(String[] paramExcludeLoggerNames) {
        excludeLoggerNames = paramExcludeLoggerNames;
    }

    /**
     * Reads the logger name through the logger's getName() method.
     *
     * @param invokedObject the logger instance
     * @return the logger name, or null if it could not be read
     */
    protected String getDefaultLoggerName(Object invokedObject) {
        return ALoggerInterceptorHelper.getLoggerDefaultName(invokedObject);
    }

    /**
     * Prefix match: an entry "com.foo" excludes "com.foo" and "com.foobar.X" alike.
     */
    protected boolean checkIfLogNameToBeExcluded(String loggerName) {
        if (loggerName == null || excludeLoggerNames == null || excludeLoggerNames.length == 0) return false;

        for (String excludedLogger : excludeLoggerNames) {
            if (loggerName.startsWith(excludedLogger)) return true;
        }
        return false;
    }
}
