/*
 * Starts an asynchronous http4s client exit call. It reads the target host from the request in the
 * first parameter and writes correlation and W3C trace context headers onto that request through
 * Http4sRequestReflector. At each begin, and again while propagating, it resolves the http4s
 * registration id, queuing the registration if it is not yet known. It then adds that id to the
 * caller chain placed in the correlation header. The snapshot is marked as an async exit. Response
 * time and errors are not reported here, and the call is declared async. The matching end side,
 * Http4sExitEndInterceptor, uses the same registration info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Http4sExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "Http4sExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    private static final String NAME = "com.fenvetra.scala.Http4sExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitInterceptor.ordinal();
    private static final String DESC = "exit.scala.akka.http.Http4sExitInterceptor";

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo http4sADDRegistrationInfo;
    private final TransactionMonitor transactionMonitor;
    private final TxCorrelator txCorrelator;

    /**
     * All reflective reads and header writes on the http4s request go through this helper.
     */
    private final Http4sRequestReflector http4sRequestReflector;

    @Inject
    public Http4sExitInterceptor(AFTEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, TxCorrelator txCorrelator,
            AsyncExitADDRegistrar asyncExitADDRegistrar, Http4sRequestReflector http4sRequestReflector,
            SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.http4sADDRegistrationInfo = asyncExitADDRegInfoRegistry.getHttp4sADDRegInfo();

        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;

        this.http4sRequestReflector = http4sRequestReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // May return null if the registration is still queued. In that case the stored async exit
        // info is cleared by the next call before the base class tracks the call.
        final Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(http4sADDRegistrationInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);

        // The registration step must run before the base class begins tracking.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
            Object[] paramValues) {
        // Every override here takes the request from paramValues[0]. A missing array, an empty
        // array or a null first element stops the work with a debug log instead of an exception.
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            logger.debug("Unable to create HTTPHost because of error in retrieving paramValues.");
            return null;
        }

        return http4sRequestReflector.createHttpHost(logger, paramValues[0]);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context,
            int transformationId) {
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            logger.debug("Failed to add correlation header because of error in retrieving paramValues.");
            return;
        }

        // The id is looked up again rather than reused from onMethodBeginTracked. A registration
        // that completes in between is therefore picked up here.
        final Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(http4sADDRegistrationInfo);
        final List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);

        // The header value comes from the current transaction context and the chain that carries
        // the id.
        http4sRequestReflector.decorateCorrelationHeader(logger, paramValues[0],
                txCorrelator.getCorrelationHeader(context, chain));
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext traceContext) {
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            logger.debug("Failed to add trace context headers because of error in retrieving param values.");
            return;
        }

        final String traceparentHeader = traceContext.getTraceparent();
        // Without a traceparent, the method returns and no trace header is written at all.
        if (traceparentHeader == null) {
            return;
        }
        http4sRequestReflector.decorateTraceparentHeader(logger, paramValues[0], traceparentHeader);

        final String tracestateHeader = traceContext.getTracestate();
        // tracestate is optional and is written only after traceparent. A request may therefore
        // carry traceparent alone, but never tracestate alone.
        if (tracestateHeader == null) {
            return;
        }
        http4sRequestReflector.decorateTracestateHeader(logger, paramValues[0], tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
            ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
            boolean isDBCall, int timeTakenInMillis, IErrorObject app, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall,
                timeTakenInMillis, app, logLevel);

        // The base snapshot is built first, then marked with the async exit property taken from
        // the transaction context.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, transactionMonitor, context);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returning false means this begin-side interceptor does not report response time or
        // errors itself.
        return false;
    }

    @Override
    protected boolean isAsync() {
        // Marks the exit call as async, so the call is closed later by the end interceptor.
        return true;
    }
}
