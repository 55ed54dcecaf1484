/*
 * Intercepts the Jetty 9 asynchronous HttpRequest.send as an HTTP exit call and writes correlation
 * and trace headers into the outgoing request. On method begin it resolves the Jetty async-exit
 * ADD id through the registrar, which returns a registered id or queues registration. When that id
 * is null, AsyncExitPointUtil removes the async exit info from the transaction monitor before
 * superclass tracking starts. The overridden hooks read the host and port and write the
 * correlation header (built from the caller chain with that ADD id) and trace headers, all through
 * JettyReflector on the send arguments. Snapshots receive an extra async exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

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

/**
 * Holds only final references set at construction, so the single shared instance keeps no per-call
 * state of its own.
 */
@Singleton
public class JettyV9HttpExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.JettyV9HttpExitInterceptor");
    private static final String NAME = "com.fenvetra.JettyV9HttpExitInterceptor";
    private static final String DESC = "exit.JettyV9HttpExitInterceptor";
    /**
     * The id is the ordinal of the enum constant, so reordering or inserting constants in
     * FastInterceptorClassRegistry.Id changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV9HttpExitInterceptor.ordinal();
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once in the constructor and reused for every registrar lookup in this class.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final TransactionMonitor transactionMonitor;

    private final JettyReflector jettyReflector;

    @Inject
    public JettyV9HttpExitInterceptor(ATEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar asyncExitADDRegistrar,
            TxCorrelator txCorrelator,
            JettyReflector jettyReflector,
            SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        // The ADD id is resolved, or queued for registration, before tracking begins. On a null
        // id, removeAsyncExitInfoIfNullAddId drops the async exit info, and only then does the
        // superclass begin tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }
    
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
            Object[] paramValues) {

        // A null argument array returns null without calling the reflector.
        if (paramValues == null) {
            logger.debug("paramValues is null");
            return null;
        }
        HTTPHost httpHost = jettyReflector.createHTTPHostforV9(logger, paramValues);
        // A null from the reflector is only logged at debug level, and the null is still returned.
        if (httpHost == null) {
            logger.debug("Error in tracking HttpHostInfo for Jetty Async Exit Call");
        }
        return httpHost;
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
     * Both flags are constants: this exit is always treated as asynchronous and never as its own
     * response-time and error reporter.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    protected boolean isAsync() {
        return true;
    }

    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context,
            int transformationId) {

        // Looks the ADD id up again with the same registration info instead of reusing the value
        // from onMethodBeginTracked, so it reflects the registrar's state at this point.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);

        List<ComponentLink> chain =
                AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);

        // The header is computed from the transaction context and the chain, then written by the
        // reflector onto the request found in paramValues.
        String header = txCorrelator.getCorrelationHeader(context, chain);
        jettyReflector.addCorrelationHeaderForV9(logger, paramValues, header);
    }

    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
            Object returnValue, TraceContext traceContext) {
        // Tracestate is written only when traceparent is present. With traceparent set and
        // tracestate null, only traceparent is added; with traceparent null, neither header is
        // added.
        String traceparentHeader = traceContext.getTraceparent();

        if (traceparentHeader == null) {
            return;
        }
        jettyReflector.addTraceparentHeaderForV9(logger, paramValues, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();

        if (tracestateHeader == null) {
            return;
        }
        jettyReflector.addTracestateHeaderForV9(logger, paramValues, tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
            ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
            boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {

        // Builds the standard snapshot first; AsyncExitPointUtil then adds the async exit property
        // using the transaction monitor and context, and its result is what gets returned.
        SnapshotExitCall snapshotExitCall =
                super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                        context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject,
                        logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall,transactionMonitor,context);
    }
}
