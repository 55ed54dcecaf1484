/*
 * Handles an asynchronous WebClient HTTP exit call. When the WebClient configuration is disabled
 * it does nothing; otherwise it fetches or queues the async exit registration id and then hands
 * off to the base correlation interceptor. Call parameters are read by position. Index 1 becomes
 * an HTTPHost, and index 2 is the request object that receives headers and is tracked with that
 * host. Headers go through WebClientReflector: the TxCorrelator header built from the caller
 * chain, and traceparent and tracestate when they are present. Snapshots from the base class get
 * an async-exit property added before they are returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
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
public class WebClientExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebClientExitInterceptor");
    private static final String NAME = "com.fenvetra.WebClientExitInterceptor";
    private static final String DESC = "exit.WebClientExitInterceptor";
    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitInterceptor.ordinal();

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once in the constructor and passed to the registrar both on method begin and on each
     * transaction-context propagation.
     */
    private final ADDRegistrationInfo webClientADDRegInfo;
    private final TransactionMonitor transactionMonitor;
    private final WebClientReflector webClientReflector;
    private final WebClientConfiguration webClientConfiguration;

    /**
     * The TransactionMonitor and the WebClient registration info are taken from their holders here
     * and kept in final fields for the life of this singleton. The scrubber only goes to the
     * superclass.
     */
    @Inject
    public WebClientExitInterceptor(ATEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                    AsyncExitADDRegistrar exitADDRegistrar,
                                    TxCorrelator txCorrelator,
                                    WebClientReflector webClientReflector,
                                    WebClientConfiguration webClientConfiguration,
                                    SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.webClientADDRegInfo = asyncExitADDRegInfoRegistry.getWebClientHTTPADDRegInfo();
        this.webClientReflector = webClientReflector;
        this.webClientConfiguration = webClientConfiguration;
    }

    /**
     * Requires at least three parameters. Index 1 is converted to an HTTPHost, and only if that
     * succeeds is index 2 passed to trackObjectAcrossThreadsCorrelationInfo with the host. A
     * failed conversion is logged but its null is still returned, and a null or shorter array also
     * yields null.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if (paramValues != null && paramValues.length >= 3) {
            HTTPHost httpHost = webClientReflector.createHttpHost(logger, paramValues[1]);
            if (httpHost == null) {
                logger.debug("Error in tracking HttpHostInfo for WebClient Async Exit Call");
            } else {
                transactionMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[2], httpHost);
            }
            return httpHost;
        } else {
            logger.debug("Error in retrieving parameter values");
        }
        return null;
    }

    /**
     * If WebClient is disabled, returns null without reaching the superclass. Otherwise the
     * registrar is asked for the id first. The id may be null, in which case AsyncExitPointUtil
     * removes the async exit info before the base begin logic runs.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!webClientConfiguration.isEnabled()) {
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }

        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(webClientADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);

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

    /**
     * Looks the id up again, resolves the caller chain for it, and builds the correlation header
     * from that chain and the context. The header is built even when the parameter array is too
     * short; in that case it is only logged and thrown away.
     */
    protected void propagateTransactionContext(Object invokedObject,
                                               String className,
                                               String methodName,
                                               Object[] paramValues,
                                               Throwable thrownException,
                                               Object invocation,
                                               ICurrentTransactionContext context,
                                               int transformationId) {
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(webClientADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);
        final String header = txCorrelator.getCorrelationHeader(context, chain);

        if (paramValues != null && paramValues.length >= 3) {
            webClientReflector.addCorrelationHeader(logger, paramValues[2], header);
        } else {
            logger.debug("Error in retrieving parameter values");
        }
    }

    /**
     * Writes traceparent and then tracestate to parameter index 2. A null traceparent returns
     * before either header is written. A null tracestate leaves only traceparent set. For example,
     * traceparent present and tracestate null gives exactly one added header.
     */
    protected void propagateTraceContext(
            Object invokedObject, Object[] paramValues,
            Throwable thrownException, Object returnValue, TraceContext traceContext) {
        if (paramValues != null && paramValues.length >= 3) {
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null) {
                return;
            }
            webClientReflector.addTraceparentHeader(logger, paramValues[2], traceparentHeader);

            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }
            webClientReflector.addTracestateHeader(logger, paramValues[2], tracestateHeader);
        } else {
            logger.debug("Error in retrieving parameter values");
        }
    }

    /**
     * The snapshot built by the superclass is passed through AsyncExitPointUtil with the current
     * context. The object that helper returns, not the base snapshot, is what this method returns.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean dbCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, dbCall, timeTaken, errorObject, logLevel);

        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, transactionMonitor, context);
    }

    /**
     * Reports this exit as asynchronous to the base interceptor.
     */
    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Returns false for the base class's response-time-and-error-reporter flag.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }
}
