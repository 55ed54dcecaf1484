/*
 * Reports Play for Scala response status codes in two phases keyed on HTTPInfo. While no request
 * URI is stored, an intercepted call on play.api.mvc.Action$ records the URI read from its first
 * argument. Once a URI is stored, any intercepted call reads a status from the invoked object and
 * reports it. HTTPInfo.cleanup runs at the end of every intercepted method, so the nesting of
 * begin and end hooks decides whether a URI is present when a status is read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class PlayForScalaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.PlayForScalaHttpErrorCodeInterceptor");

    private static final String NAME = "com.fenvetra.PlayForScalaHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "diag.tx.PlayForScalaHttpErrorCode";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayForScalaHttpErrorCodeInterceptor.ordinal();

    /**
     * Always returns null, so the reporter gets no URI from this extractor.
     */
    private final URIExtractor uriExtractor = new PlayForScalaURIExtractor();

    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    public PlayForScalaHttpErrorCodeInterceptor() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        errorCodeInterceptorHelper = txMonitor.getErrorMonitor().getErrorCodeInterceptorHelper();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (HTTPInfo.getRequestURI() == null) {
            //Early interceptor. need to get the request uri
            if ("play.api.mvc.Action$".equals(className)) {
                try {
                    // Stores whatever the getter chain yields, which may be null; a failed cast
                    // only skips the URI.
                    HTTPInfo.setRequestURI(
                            (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], "rh$1.uri")
                    );
                }
                catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("could not retrieve the URI for the play scala application", e);
                    }
                }
            }
        }
        else {
            // Runs for any intercepted class once a URI is stored, reading the status property of
            // the invoked object and unboxing it to int.
            int errorCode = (Integer) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject, "status");
            errorCodeInterceptorHelper.reportHTTPErrorCode(errorCode, invokedObject, uriExtractor);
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

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Clears HTTPInfo after every intercepted method, including the Action$ call that stored
        // the URI, so a status must be read in a call that begins before that one ends.
        HTTPInfo.cleanup();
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
