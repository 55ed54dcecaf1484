/*
 * Reports a Ribbon HTTP client call as an asynchronous exit call and writes correlation and trace
 * headers into the outgoing request. The async exit descriptor is fetched once from
 * AsyncExitADDRegInfoRegistry in the constructor and reused on every call. At method begin, the
 * registered ID for that descriptor is looked up, or queued for registration, before the base
 * class starts tracking. Later, the same ID builds the caller chain for the correlation header.
 * Host, port, path and scheme come from RibbonReflector, which reads them by reflection from the
 * invoked object and its first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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
public class RibbonHttpExitInterceptor extends AHTTPCorrelationInterceptor {

    public static final String INTERCEPTOR = "RibbonHttpExitInterceptor";
    public static final String NAME = "com.fenvetra." + INTERCEPTOR;

    private static final String DESC = "exit.RibbonHttpExitInterceptor";
    /**
     * This is the ordinal of the matching FastInterceptorClassRegistry.Id constant, so reordering
     * that enum changes the ID this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonHttpExitInterceptor.ordinal();

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ribbon." + INTERCEPTOR);

    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * This is resolved once at construction, so every begin and propagate call looks up the same
     * descriptor.
     */
    private final ADDRegistrationInfo ribbonADDRegInfo;
    private final RibbonReflector ribbonReflector;

    @Inject
    public RibbonHttpExitInterceptor(TxCorrelator txCorrelator,
                                     AsyncExitADDRegistrar exitADDRegistrar,
                                     AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                     RibbonReflector ribbonReflector,
                                     SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.ribbonADDRegInfo = asyncExitADDRegInfoRegistry.getRibbonADDRegInfo();
        this.ribbonReflector = ribbonReflector;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] params) {
        // The first call argument is treated as the server info object that supplies host and
        // port. The result is null when no request can be read from the invoked object.
        return ribbonReflector.createHTTPHost(logger, invokedObject, params[0]);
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int txId) {

        // This call either returns the registered ID or queues the descriptor and yields null. It
        // runs before super so the base tracking starts from the cleared state when no ID exists
        // yet.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(ribbonADDRegInfo);
        //if add id is null then the async exit info is removed
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, params, txId);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] params,
                                               Throwable exception, Object returnObject, ICurrentTransactionContext txCtx, int txId) {

        // The ID is looked up again rather than kept from method begin, so a registration that
        // finishes in between is used here.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(ribbonADDRegInfo);
        List<ComponentLink> componentLinks = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, txCtx);
        String transactionHeader = txCorrelator.getCorrelationHeader(txCtx, componentLinks);
        // The header goes into the request's header map through reflection. Reflection failures
        // are logged inside the reflector and not thrown back to this method.
        ribbonReflector.addCorrelationHeader(logger, invokedObject, transactionHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] params,
                                         Throwable exception, Object returnObject, TraceContext traceContext) {

        // Without a traceparent, neither trace header is written. A tracestate is only ever sent
        // together with a traceparent.
        String traceparent = traceContext.getTraceparent();
        if (traceparent == null) {
            return;
        }

        ribbonReflector.addTraceparentHeader(logger, invokedObject, traceparent);

        String tracestate = traceContext.getTracestate();
        if (tracestate == null) {
            return;
        }

        ribbonReflector.addTracestateHeader(logger, invokedObject, tracestate);
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // This interceptor does not report response time or errors for the call.
        return false;
    }
    @Override
    protected boolean isAsync() {
        // The exit is marked asynchronous, which pairs with the async exit ID handling above.
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
                                                String className, String methodName, Object[] params, Throwable exception,
                                                Object returnObject, ICurrentTransactionContext txCtx,
                                                ICurrentRequestContext requestCtx, IRequestDataStore eStore,
                                                CurrentExitCall prevExitCall, boolean dbCall,
                                                int responseTimeInMillis,
                                                IErrorObject errorObject, ADLevel logLevel) {

        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, params, exception, returnObject, txCtx,
                requestCtx, eStore, prevExitCall, dbCall, responseTimeInMillis, errorObject, logLevel);

        // The base snapshot is built first, and then the async exit property from the current
        // transaction is added to it.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, txCtx);
    }
}
