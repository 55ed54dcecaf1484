/*
 * Instruments a Vert.x HTTP client call as an asynchronous HTTP exit by filling in the hooks of
 * AHTTPCorrelationInterceptor. At method begin it does nothing when Vert.x HTTP support is
 * disabled; otherwise it looks up the Vert.x ADD id and lets the base class proceed. Correlation
 * is selected for method end only, so the correlation header and the traceparent and tracestate
 * headers are written through VertxHttpReflectorUtils onto the intercepted method's return value.
 * Host and port come from the request object extracted from the invoked object. The snapshot built
 * by the base class passes through AsyncExitPointUtil before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeaderChain;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Vertx HTTP exit point interceptor.
 *
 * Correlation is done by adding a correlation header (and trace context
 * headers, when present) to the outgoing HTTP request once the request object
 * is returned.
 *
 * Snapshot data includes a backend entry identifying the target host (name
 * and port), extended with the asynchronous exit property.
 *
 * The exit is treated as asynchronous and uses Asynchronous Exit Point
 * Correlation Data.
 */
@Singleton
public class VertxHttpExitInterceptor extends AHTTPCorrelationInterceptor {
    /**
     * Constants
     */
    private static final String INTERCEPTOR = "VertxHttpExitInterceptor";
    /**
     * Static and shared by all instances; this is the logger passed into every
     * VertxHttpReflectorUtils call in this class.
     */
    private final static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.vertx.http." + INTERCEPTOR);
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.vertx.http." + INTERCEPTOR;
    /**
     * Taken from the constant's ordinal in FastInterceptorClassRegistry.Id, so the value shifts if
     * constants are reordered or inserted before it.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.VertxHttpExitInterceptor.ordinal();

    private final VertxHttpConfiguration vertxHttpConfiguration;
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched from the registry once, in the constructor; the same registration info serves both
     * ADD id lookups, at begin and in propagateTransactionContext.
     */
    private final ADDRegistrationInfo vertxADDRegInfo;
    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    @Inject
    public VertxHttpExitInterceptor(VertxHttpReflectorUtils vertxHttpReflectorUtils,
                                    VertxHttpConfiguration vertxHttpConfiguration,
                                    AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                    AsyncExitADDRegistrar asyncExitADDRegistrar,
                                    TxCorrelator txCorrelator,
                                    SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
        this.vertxHttpConfiguration = vertxHttpConfiguration;
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.vertxADDRegInfo = asyncExitADDRegInfoRegistry.getVertxHTTPADDRegInfo();
    }

    /**
     * Skips interception when Vert.x HTTP support is disabled. Otherwise drops
     * the asynchronous exit info if the Vert.x ADD is not registered yet, then
     * delegates to the base class.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className, String methodName, Object[] paramValues,
                                       int transformationID) {
        if (!vertxHttpConfiguration.isEnabled()) {
            // Returning before super means none of the base class begin handling runs for this
            // call.
            return null;
        }

        // The id is a boxed Long and may be null. The next line handles that case before super
        // runs, so the base class begin logic sees the result.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(vertxADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationID);
    }

    @Override
    protected boolean isAsync() {
        // Returns true for every call, so the base class treats each exit intercepted here as
        // asynchronous.
        return true;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject,
                                          String className, String methodName, Object[] paramValues) {

        // Host and port are read only from the request object extracted from invokedObject; the
        // method name and paramValues play no part.
        Object requestObject = vertxHttpReflectorUtils.getRequestObject(logger, invokedObject, className);
        if (requestObject == null) {
            logger.debug("Unable to retrieve host and port info as request object is null");
            // A missing request object gives null here, after a debug-level log, rather than an
            // exception.
            return null;
        }

        return vertxHttpReflectorUtils.getHTTPHost(logger, requestObject);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context,
                                               int transformationId) {
        // With a null context the header-chain cleanup is skipped, but the ADD id lookup, the
        // caller chain and the correlation header are still computed, with null passed on as the
        // context.
        if (context != null) {
            //Clear the header chain if its out-of-process thread call chain is empty
            HeaderChain headerChain = context.getHeaderChain();
            if (headerChain != null) {
                // A header chain whose out-of-process thread call chain still has entries stays in
                // place; only an empty one is removed from the context before the correlation
                // header is built.
                if (headerChain.getThreadCallChainForOutOfProcess().isEmpty()) {
                    logger.info("Setting header chain to null");
                    context.setHeaderChain(null);
                }
            }
        }

        // Looked up again rather than carried over from onMethodBeginTracked, so the value
        // reflects the registrar's state at method end and may still be null.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(vertxADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);

        // returnValue is the request object returned by the intercepted method. Writing the header
        // to it works only because correlation is set for method end, when that return value
        // exists.
        vertxHttpReflectorUtils.addCorrelationHeader(logger, returnValue, transactionHeader);
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        // Together with the false above, this makes method end the single point of correlation,
        // which the header writes on returnValue depend on.
        return true;
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        String traceparentHeader = traceContext.getTraceparent();
        // Without a traceparent nothing is added, not even a tracestate that is present; for
        // example, a null traceparent with a non-null tracestate adds no header at all.
        if (traceparentHeader == null) {
            //Do not proceed if the trace header is null
            return;
        }

        vertxHttpReflectorUtils.addTraceparentHeader(logger, returnValue, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        // tracestate is optional: when it is null, the traceparent header added above stays on the
        // request on its own.
        if (tracestateHeader == null) {
            //Do not proceed if the trace header is null
            return;
        }

        vertxHttpReflectorUtils.addTracestateHeader(logger, returnValue, tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
                                                String className, String methodName, Object[] paramValues,
                                                Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {
        // The base class builds the snapshot from the same arguments first; the async exit
        // property is then added using txMonitor and the context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName,
                paramValues, thrownException, returnValue, context, requestContext, exitCallTracker,
                currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

        // The utility's return value is the snapshot handed back, so that call decides the final
        // object.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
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
}
