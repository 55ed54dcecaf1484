/*
 * Intercepts the start of an asynchronous Ning HTTP call. It records the target host, writes
 * correlation and trace headers onto the outgoing request, and reports the call as async. The
 * first argument of the intercepted method is treated as the request. The host is tracked under
 * the second argument, which is where NingAsyncHttpExitEndInterceptor later looks it up to finish
 * the exit call. Registration of the Ning exit point is looked up or queued on each begin and
 * again whenever a correlation header is built. OpenTelemetry propagation wraps the same request
 * in a NettyAsyncHttpDefaultRequestPropagator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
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
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NingAsyncHttpExitInterceptor extends AHTTPCorrelationInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." +
            NingAsyncHttpExitInterceptor.class.getSimpleName());

    private static final String NAME = "com.fenvetra.NingAsyncHttpExitInterceptor";
    private static final String DESC = "exit.NingAsyncHttpExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitInterceptor.ordinal();

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo ningADDRegInfo;

    private final TransactionMonitor txMonitor;
    /**
     * Created by this interceptor rather than injected, and handed to AsyncExitPointUtil each time
     * a correlation header is built.
     */
    private final TransactionCorrelatorInstance txCorrelator;

    @Inject
    public NingAsyncHttpExitInterceptor(ATEPConstructorArgs args,
                                  AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar,
                                        SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txMonitor = args.getTransactionMonitor();
        this.txCorrelator = new TransactionCorrelatorInstance();
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.ningADDRegInfo = asyncExitADDRegInfoRegistry.getNingHTTPADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // Looks up the registered id or queues registration. A null id lets AsyncExitPointUtil
        // drop async exit info before the base class begins tracking, which is why this runs
        // before the super call.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(this.ningADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isAsync() {
        // Marks exit calls from this interceptor as asynchronous for the base class.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String
            methodName, Object[] paramValues) {
        // Without at least one argument there is no request, so no host is built and null is
        // returned.
        if (paramValues == null || paramValues.length == 0) {
            logger.debug("Error in retrieving parameter values");
            return null;
        }

        Object request = paramValues[0];

        if (request == null) {
            logger.debug("Request object was null. Unable to create HTTPHost instance.");
            return null;
        }

        HTTPHost httpHost = NingReflector.createHTTPHost(logger, request);

        // The host is keyed by the second argument: for arguments [request, x], it is tracked
        // under x, and the end interceptor finds it through x as its invoked object. With only one
        // argument, or when no host could be built, nothing is tracked, but the host, possibly
        // null, is still returned.
        if (paramValues.length >= 2 && httpHost != null) {
            this.txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[1], httpHost);
        } else {
            logger.debug("Error in tracking HttpHostInfo for Ning Async Exit Call");
        }

        return httpHost;
    }

    private String getCorrelationHeader(ICurrentTransactionContext ctc) {
        // Both this and onMethodBeginTracked ask for the registered id, so registration is queued
        // again if it is still pending.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(this.ningADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, ctc);
        TransactionExitPointType exitPointType = getExitPointType();
        final String exitPointTypeString = getExitPointName();

        // The caller chain for the registered id, the exit point type and its name all feed
        // AsyncExitPointUtil, which produces the header text; false is passed as its final flag.
        return AsyncExitPointUtil.getAsyncCorrelationHeader(logger, this.txMonitor, ctc, txCorrelator, chain,
                exitPointType, exitPointTypeString, false);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext ctc, int transformationId) {
        // Build the correlation header
        final String header = getCorrelationHeader(ctc);

        // Extract HTTP request from paramValues
        Object request = paramValues[0];

        // The header is built before the request is checked, so registration is still looked up or
        // queued even when the request is null.
        if (request == null){
            logger.debug("Request object was null. Unable to propagate transaction context.");
            return;
        }

        NingReflector.addCorrelationHeader(logger, request, header);

    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        // Trace headers go on the same first argument that receives the correlation header.
        final Object request = paramValues[0];

        final String traceparentHeader = traceContext.getTraceparent();
        // Without a traceparent nothing is written. tracestate is added only after traceparent, so
        // tracestate is never sent on its own.
        if (traceparentHeader == null) {
            return;
        }

        NingReflector.addTraceparentHeader(logger, request, traceparentHeader);

        final String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }

        NingReflector.addTracestateHeader(logger, request, tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException,
                                                Object returnValue, ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {
        // The snapshot from the base class is passed to AsyncExitPointUtil, which adds an
        // async-exit property based on the transaction context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall,
                timeTaken, errorObject, logLevel);

        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returning false tells the base class that this interceptor does not report response time
        // and errors.
        return false;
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
    public boolean isOpenTelemetrySupportedForFramework()  {
        return true;
    }

    /**
     * Returns the first argument as the request. A null argument array is logged and gives null,
     * which the propagator then carries.
     */
    protected Object getRequestObject(Object[] paramValues){
        if (paramValues == null) {
            logger.debug("Error in extracting request object from paramValues passed to NingAsyncHttpExitInterceptor."
            + " Was the interceptor applied correctly?");
            return null;
        }

        return paramValues[0];
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        Object requestObject;
        requestObject = getRequestObject(paramValues);
        // A new propagator wraps the request on each call. With a null request, its set only logs
        // and its get returns null.
        return new NettyAsyncHttpDefaultRequestPropagator(requestObject);
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<OtelSpanAttribute>();

        // Only HTTP exit calls add an http.url attribute; any other exit call yields an empty
        // list, never null.
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", httpHost.getUrl()));
        }

        return attributes;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Reads the current transaction from the monitor and builds the same header that
        // propagateTransactionContext writes.
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        return getCorrelationHeader(ctc);
    }

}
