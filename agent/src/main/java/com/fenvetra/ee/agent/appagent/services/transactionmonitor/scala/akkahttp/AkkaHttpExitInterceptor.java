/*
 * Instruments an outgoing Akka HTTP client call as an asynchronous exit point, building on
 * AHTTPCorrelationInterceptor. On method begin it asks AsyncExitADDRegistrar for the id of the
 * shared Akka HTTP registration info (queuing it for registration if needed) before handing
 * control to the base class. The first invocation argument is a context from which
 * AkkaHttpReflectorUtils extracts the request. That request supplies the host and port and
 * receives the correlation header and the traceparent/tracestate headers. Snapshots built by the
 * base class are passed through AsyncExitPointUtil together with the transaction monitor and the
 * current transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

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
public class AkkaHttpExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final String INTERCEPTOR = "AkkaHttpExitInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.akka.http."+INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * the value this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    /**
     * Taken from ATEPConstructorArgs; it is shared by the null-id cleanup on begin, the
     * caller-chain lookup and the snapshot post-processing.
     */
    private final TransactionMonitor txMonitor;
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Looked up once at construction; every id lookup in this class passes this same registration
     * info object.
     */
    private final ADDRegistrationInfo akkaHTTPADDRegInfo;

    @Inject
    public AkkaHttpExitInterceptor(TxCorrelator txCorrelator,
                                   ATEPConstructorArgs args,
                                   AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                   AsyncExitADDRegistrar exitADDRegistrar,
                                   SensitiveDataScrubber sensitiveDataScrubber
    ) {
        // The scrubber is only handed to the base class; this class never uses it directly.
        super(sensitiveDataScrubber);
        this.txMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.akkaHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getAkkaHTTPADDRegInfo();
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
    public Object onMethodBeginTracked(Object invokedObject, String cls, String method, Object[] invocationParameters, int className) {
        // Register the async exit point!
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(akkaHTTPADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, cls, method, invocationParameters, className);
    }

    @Override
    protected boolean isAsync() {
        // Returns true so the base class treats this exit as asynchronous.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returns false, telling the base class this interceptor is not the response-time and
        // error reporter for the call.
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Without a usable first argument there is no request to read. For example, an empty array
        // logs at debug and yields a null host.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            logger.debugParams("Invalid params {}", paramValues);
            return null;
        }

        // The request is pulled out of the context object by reflection and may come back null.
        Object httpRequest = AkkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);

        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        } else {
            return AkkaHttpReflectorUtils.createHTTPHost(logger, httpRequest);
        }
    }

    @Override
    protected void propagateTransactionContext(Object object,
                                               String cls,
                                               String methodName,
                                               Object[] args,
                                               Throwable exception,
                                               Object returnValue,
                                               ICurrentTransactionContext ctc,
                                               int validClass) {

        // Uses the same guard as the host lookup: the header can only be attached to a request
        // reached through args[0].
        if (args == null || args.length == 0 || args[0] == null) {
            logger.debug("Invalid params");
            return;
        }

        if (ctc != null) {
            // Repeats the lookup from begin with the same registration info. Once registration has
            // completed, both calls see the same id.
            Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(akkaHTTPADDRegInfo);
            List<ComponentLink> prevCallChain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, ctc);
            // The header is derived from the current transaction context plus the caller chain
            // that carries the async exit id.
            String txHeader = txCorrelator.getCorrelationHeader(ctc, prevCallChain);
            // A null header leaves the outgoing request untouched.
            if(txHeader != null) {
                Object httpRequest = AkkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, args[0]);
                if (httpRequest == null) {
                    logger.debug("HttpRequest is null");
                } else {
                    AkkaHttpReflectorUtils.decorateCorrelationHeader(logger, httpRequest, txHeader);
                }
            }
        } else {
            // The Exception is created only so the trace log captures the current stack; it is
            // never thrown.
            logger.traceParams("no CTC in exitpoint, cls={}, method={}, call chain context:{}", cls, methodName, new Exception());
        }
    }

    @Override
    protected void propagateTraceContext(Object object, Object[] args, Throwable exception, Object returnValue, TraceContext trc) {
        // Unlike the other hooks, these early returns do not log. trc is dereferenced below
        // without a null check, so callers must supply one.
        if (args == null || args.length == 0 || args[0] == null) {
            return;
        }
        Object httpRequest = AkkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, args[0]);
        if (httpRequest == null) {
            return;
        }

        // tracestate is only written after a traceparent has been written; with no traceparent,
        // neither header is added.
        String traceparent = trc.getTraceparent();
        if(traceparent == null) {
            return;
        }
        AkkaHttpReflectorUtils.decorateTraceparentHeader(logger, httpRequest, traceparent);

        String tracestate = trc.getTracestate();
        if(tracestate == null) {
            return;
        }
        AkkaHttpReflectorUtils.decorateTracestateHeader(logger, httpRequest, tracestate);

    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object object,
                                                String cls,
                                                String method,
                                                Object[] args,
                                                Throwable exception,
                                                Object returnValue,
                                                ICurrentTransactionContext ctc,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore requestDataStore,
                                                CurrentExitCall currentExitCall,
                                                boolean userDataOptedIn,
                                                int transformationID,
                                                IErrorObject errorInfo,
                                                ADLevel mtLevel) {
        // The base class fills the common exit-call data first; AsyncExitPointUtil then receives
        // that snapshot, and its return value is the result.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(object, cls, method, args, exception, returnValue, ctc, requestContext, requestDataStore, currentExitCall, userDataOptedIn, transformationID, errorInfo, mtLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall,
                txMonitor,
                ctc);
    }
}
