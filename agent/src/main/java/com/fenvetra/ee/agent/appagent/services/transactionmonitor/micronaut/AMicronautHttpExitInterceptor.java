/*
 * Base for interceptors on Micronaut HTTP client calls that record an exit call and write
 * correlation and trace headers into the outgoing request. Each hook first unwraps the request:
 * subclasses return a wrapper from the intercepted call, and the shared request reflector extracts
 * the request, reads host and port from it and adds headers to it. At method begin and again when
 * correlating, the Micronaut registration info is looked up in the async exit registrar. The
 * returned id feeds the async exit handling and the caller chain. Snapshots are filled by the
 * parent, then get an async exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Base HTTP exit point interceptor for Micronaut.
 */
abstract class AMicronautHttpExitInterceptor extends AHTTPCorrelationInterceptor {
    private final MicronautHttpRequestReflector requestReflector;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once from the registry in the constructor and reused for every id lookup below.
     */
    private final ADDRegistrationInfo micronautADDRegInfo;
    private final IADLogger logger;

    /**
     * @param argsBundle               AFTEPConstructorArgs
     * @param exitADDRegInfoRegistry   AsyncExitADDRegInfoRegistry
     * @param exitADDRegistrar         AsyncExitADDRegistrar
     * @param requestReflector         MicronautHttpRequestReflector for hostname, port and request from object
     * @param sensitiveDataScrubber    SensitiveDataScrubber
     * @param logger                   IADLogger
     */
    protected AMicronautHttpExitInterceptor(AFTEPConstructorArgs argsBundle, AsyncExitADDRegInfoRegistry exitADDRegInfoRegistry,
                                            AsyncExitADDRegistrar exitADDRegistrar, MicronautHttpRequestReflector requestReflector,
                                            SensitiveDataScrubber sensitiveDataScrubber, IADLogger logger) {
        super(argsBundle, sensitiveDataScrubber);

        asyncExitADDRegistrar = exitADDRegistrar;
        micronautADDRegInfo = exitADDRegInfoRegistry.getMicronautADDInfo();
        this.requestReflector = requestReflector;
        this.logger = logger;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The registrar returns an already registered id or queues the info for registration; the
        // util then acts on a null id before the parent starts tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(micronautADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object request = getRequest(invokedObject, paramValues);
        // No null check here: whatever getRequest returns, including null, is handed to the
        // reflector.
        return requestReflector.createHttpHost(request);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // Parent fills in the snapshot first, and the async exit property is then added using the
        // same transaction context.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    /**
     * Implementation class MUST implement this method to obtain the request wrapper object from the
     * input parameters for the calling method.
     *
     * @param invokedObject - The real object for which the method is called.
     * @param paramValues   - Parameter values of actual method we are wrapping
     * @return Object (request wrapper)
     */
    protected abstract Object getRequestWrapper(Object invokedObject, Object[] paramValues);

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                               Object invocation, ICurrentTransactionContext context, int transformationId) {

        // Same lookup as at method begin, repeated here so the id in use when the header is built
        // is current; it selects how the caller chain is formed.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(micronautADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        // Obtain correlation information to be added to the HTTP request
        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();
        // The header combines the caller chain, exit type and exit name with the monitor's
        // correlator for the current context.
        String header = AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor, context, txMonitor.getTxCorrelator(), chain, exitPointType, exitPointTypeString, false);

        Object httpRequest = getRequest(invokedObject, paramValues);
        // Written onto the live request object so the header travels with the outgoing call.
        requestReflector.addCorrelationHeader(httpRequest, header);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        Object httpRequest = getRequest(invokedObject, paramValues);
        // Headers are added in a fixed order: nothing without a request, traceparent only when
        // present, and tracestate only after traceparent, so tracestate is never sent alone.
        if (httpRequest == null) {
            return;
        }

        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }

        requestReflector.addTraceparentHeader(httpRequest, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }

        requestReflector.addTracestateHeader(httpRequest, tracestateHeader);
    }


    /**
     * Shared by every hook; the wrapper is passed on to the reflector even when it is null.
     */
    private Object getRequest(Object invokedObject, Object[] paramValues) {
        Object requestWrapper = getRequestWrapper(invokedObject, paramValues);
        return requestReflector.getRequestFromWrapper(requestWrapper);
    }
}
