/*
 * Reports the HTTP status of a Play for Java response to the transaction monitor's error-code
 * reporter. The status is read by reflection from the second intercepted argument, and the first
 * argument is passed on as the request. At method begin the status is read and reported. At method
 * end the reporter's error report is closed, whether or not a report was made. The reporter is
 * taken from the transaction monitor at construction, and URIs are resolved through a
 * PlayForJavaURIExtractor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class PlayForJavaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.PlayForJavaHttpErrorCodeInterceptor");

    private static final String NAME = "com.fenvetra.PlayForJavaHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "diag.tx.PlayForJavaHttpErrorCode";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayForJavaHttpErrorCodeInterceptor.ordinal();

    /**
     * Handed to the reporter so it can derive a URI from the object passed as paramValues[0].
     */
    private final URIExtractor uriExtractor = new PlayForJavaURIExtractor();

    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    /**
     * The transaction monitoring service must be available when this interceptor is created; the
     * reporter is looked up once here and kept.
     */
    public PlayForJavaHttpErrorCodeInterceptor() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        errorCodeInterceptorHelper = txMonitor.getErrorMonitor().getErrorCodeInterceptorHelper();
    }

    /**
     * Returning true makes paramValues get filled in; otherwise the begin hook would see no
     * arguments and return early.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            // The request is argument 0 and the result is argument 1, so fewer than two arguments
            // leaves nothing to report.
            if (paramValues == null || paramValues.length < 2) {
                return null;
            }
            Object errorCode = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[1], "header.status");
            if (errorCode == null) {
                // Fallback for a result that wraps another result, one level deeper; this getter
                // may throw, and the catch below absorbs that.
                errorCode = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[1], "wrappedResult.header.status");
            }
            if (errorCode == null) {
                logger.error("Could not extract the status code");
                return null;
            }
            // The cast assumes the getter chain yields an Integer; any other type raises
            // ClassCastException, which is caught and logged at debug level.
            errorCodeInterceptorHelper.reportHTTPErrorCode((Integer) errorCode, paramValues[0], uriExtractor);
        }
        catch (Exception e) {
            logger.debug("Could not extract the status code", e);
        }
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Closes the report at every method end, including when begin returned early or failed.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        errorCodeInterceptorHelper.closeErrorReport();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
