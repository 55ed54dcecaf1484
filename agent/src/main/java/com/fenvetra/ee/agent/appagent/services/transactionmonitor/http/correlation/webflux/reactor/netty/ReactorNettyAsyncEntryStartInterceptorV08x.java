/*
 * Sets up monitoring at the start of a Reactor Netty server exchange, using the intercepted object
 * itself as the request, the async payload and the source of the response. The begin hook runs
 * only when the second argument's class is on an allow list. It then reads the trace context
 * headers, if propagation is enabled, and the correlation header from that object. After that it
 * hands off to the superclass and merges the superclass state with whether this call took
 * ownership of correlation. The end hook runs the superclass logic and then cleans up the shared
 * response reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves every request, so the fields hold only injected collaborators and an allow
 * list that is never modified after construction.
 */
@Singleton
public class ReactorNettyAsyncEntryStartInterceptorV08x extends AAsyncHttpEntryInterceptor {
    /**
     * The id is the enum constant's ordinal, so reordering the registry enum changes the value
     * returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryStartInterceptorV08x.ordinal();
    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryStartInterceptorV08x";
    /**
     * NAME puts a fixed package-like prefix in front of INTERCEPTOR, and DESCRIPTION puts "entry."
     * in front of NAME.
     */
    private static final String NAME = "com.fenvetra.reactor.netty." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final String LOGGER_NAME = "com.fenvetra.tm." + INTERCEPTOR;

    /**
     * Taken from the constructor args rather than injected on its own; used for trace context,
     * correlation and snapshot URI properties.
     */
    private final TransactionMonitor transactionMonitor;
    private final ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector;
    /**
     * The same response reflector is also handed to the superclass, and onMethodEndTracked calls
     * cleanup on it after each exchange.
     */
    private final ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector;
    private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;
    private final TraceContextConfiguration traceContextConfiguration;

    // Set of allowed second argument class names for interceptor instrumentation
    private final Set<String> allowedClasses = new HashSet<>(Arrays.asList(
            "io.netty.handler.codec.http.DefaultHttpRequest"
    ));

    @Inject
    public ReactorNettyAsyncEntryStartInterceptorV08x(ATEPConstructorArgs args,
            IConfigManager configManager,
            AsyncConfiguration asyncConfiguration,
            AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil,
            ThreadLocalManager threadLocalManager,
            ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector,
            ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector,
            ReactorNettyReflectorUtils reactorNettyReflectorUtils,
            TraceContextConfiguration traceContextConfiguration) {
        // Only the response reflector goes to the superclass; the request reflector is used here
        // alone, in initPayLoad.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap,
                transactionUtil, threadLocalManager, reactorNettyHttpResponseReflector);
        this.transactionMonitor = args.getTransactionMonitor();
        this.reactorNettyHttpRequestReflector = reactorNettyHttpRequestReflector;
        this.reactorNettyHttpResponseReflector = reactorNettyHttpResponseReflector;
        this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The allow-list check below dereferences paramValues[1], so at least two arguments with a
        // non-null second one are required; otherwise no state is returned.
        if (paramValues == null || paramValues.length < 2 || paramValues[1] == null) {
            logger.debug("Error retrieving paramValues");
            return null;
        }

        // Check if second arg is in allowed list from instrumentation
        if (!allowedClasses.contains(paramValues[1].getClass().getName())) {
            // Matching uses the exact runtime class name, so a subclass of an allowed class does
            // not pass and the call goes untracked.
            return null;
        }

        // It stays false unless setUpCorrelation reports that this call took ownership, and that
        // result is merged into the returned state.
        boolean ownsCrc = false;
        // The request is the invoked object itself, so a null invoked object ends tracking here.
        Object reactorNettyRequest = getHttpRequest(paramValues, invokedObject);
        if (reactorNettyRequest == null) {
            return null;
        }

        // The trace context is set up before correlation, and tracestate is read only when a
        // non-empty traceparent is present.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = reactorNettyReflectorUtils.getTraceparentHeader(logger, reactorNettyRequest);
            if (!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = reactorNettyReflectorUtils.getTracestateHeader(logger, reactorNettyRequest);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Correlation is read whether or not trace propagation is enabled.
        String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeader(logger, reactorNettyRequest);
        if (!StringOperations.isEmpty(correlationHeader)) {
            logger.debugParams("Setting correlation header value {}", correlationHeader);
            ownsCrc = transactionMonitor.setUpCorrelation(correlationHeader);
        }

        // The merged value becomes the state that onMethodEndTracked later receives and forwards
        // to the superclass.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // A null payload is only logged and is still returned to the caller.
        if (invokedObject == null) {
            logger.debug("Async payload is missing, this might cause issues with BT time.");
        }
        return invokedObject;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The same two-argument rule as the begin hook applies, and the invoked object must be
        // present because it serves as both the request and the payload source.
        if (invokedObject == null || paramValues == null || paramValues.length < 2) {
            logger.debug("Error in initializing payload");
            return null;
        }
        // The payload object is a cached instance from the BT context, and init overwrites its
        // fields for this request, so the cast relies on that cache returning a
        // ReactorNettyHttpPayload for this class key.
        ReactorNettyHttpPayload payload = (ReactorNettyHttpPayload) btContext.getCachedPayloadInstance(ReactorNettyHttpPayload.class);
        payload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className, reactorNettyHttpRequestReflector, reactorNettyHttpResponseReflector);
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Same lookup as in the begin hook; the request may be null here if the invoked object is
        // null.
        Object request = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeader(logger, request);
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast relies on the payload having come from initPayLoad.
        ReactorNettyHttpPayload servletRequest = (ReactorNettyHttpPayload) payload;

        // Requires a current transaction with a snapshot at this point.
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        if (invokedObject == null) {
            logger.debug("Unable to retrieve Request object. Invoked object is null");
            return null;
        }
        return invokedObject;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if (invokedObject == null) {
            logger.debug("Unable to retrieve Response object. Invoked object is null");
            return null;
        }

        Object response = null;
        try {
            // Reads the private field reflectively; any reflection failure leaves the response
            // null.
            response = ReflectionUtility.getField(invokedObject, "nettyResponse");
        } catch (ReflectionException e) {
            // Failures are logged only when the exception is not marked as cached.
            if (!e.isCached()) {
                logger.debug("Unable to retrieve Response object");
            }
        }
        return response;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        logger.debug("End - Reactor Netty entry interceptor");
        // The superclass runs first while the reflector is still in use; cleanup is not in a
        // finally block, so it runs only if that call returns normally.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        reactorNettyHttpResponseReflector.cleanup();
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
        return DESCRIPTION;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
