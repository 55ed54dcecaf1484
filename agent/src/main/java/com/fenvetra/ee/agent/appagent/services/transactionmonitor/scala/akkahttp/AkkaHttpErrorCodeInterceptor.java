/*
 * Reports HTTP error codes seen on a traced Akka HTTP call. On entry it reads a status from the
 * first argument through AkkaHttpStatusCodes.safeGetErrorCode, and when that yields a code it
 * passes the code, the invoked object and an Akka URI extractor to the error monitor's HTTP
 * error-code helper. On exit it always closes the helper's error report. Both hooks are enabled by
 * the two boolean overrides, and the begin hook always returns null as its state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpErrorcodeInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESCRIPTION = "diag.tx.scala.akka.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpErrorCodeInterceptor.ordinal();

    /**
     * Created once per interceptor and shared by every reported call.
     */
    private final URIExtractor uriExtractor = new AkkaHttpURIExtractor();

    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    @Inject
    public AkkaHttpErrorCodeInterceptor(ATEPConstructorArgs args) {
        ITransactionMonitor txMonitor = args.getTransactionMonitor();
        // The helper is looked up once here and then used by both the begin and end hooks.
        errorCodeInterceptorHelper = txMonitor.getErrorMonitor().getErrorCodeInterceptorHelper();
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // A null or empty parameter array ends the call early, and the end hook still runs
        // afterwards.
        if (paramValues == null || paramValues.length == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error in retrieving the parameter values.");
            }
            return null;
        }

        // -1 means the first param carries no error code
        Object potentialErrorObject = paramValues[0];
        // The logger is passed in, so failures while reading the code are logged under this
        // interceptor's logger.
        int errorCode = AkkaHttpStatusCodes.safeGetErrorCode(logger, potentialErrorObject);
        if (errorCode == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("No error code detected");
            }
            return null;
        }

        // Only reached for a code other than -1.
        errorCodeInterceptorHelper.reportHTTPErrorCode(errorCode, invokedObject, uriExtractor);

        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Runs on every traced call, including calls where the begin hook returned early without
        // reporting anything.
        errorCodeInterceptorHelper.closeErrorReport();
    }

    /**
     * Returns true because onMethodBeginTracked reads the traced call's first argument from
     * paramValues.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
