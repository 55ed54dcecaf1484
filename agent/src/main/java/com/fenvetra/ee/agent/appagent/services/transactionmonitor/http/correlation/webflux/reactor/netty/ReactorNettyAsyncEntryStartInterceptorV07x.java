/*
 * Starts asynchronous business-transaction tracking when a Reactor Netty server exchange begins,
 * using the intercepted object both as the HTTP request and as the async payload. Before
 * delegating to AAsyncHttpEntryInterceptor, onMethodBeginTracked reads the trace-context headers
 * (when propagation is enabled) and the correlation header, registering them with the
 * TransactionMonitor. Whether correlation was taken over is merged into the returned state. The
 * protected overrides give the superclass a cached ReactorNettyHttpPayload, a correlation-header
 * test, the snapshot URI and the response object. At method end the superclass finishes first, and
 * the shared response reflector is cleaned up afterwards.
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
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyAsyncEntryStartInterceptorV07x extends AAsyncHttpEntryInterceptor {
    /**
     * Ordinal of this interceptor's constant in the registry enum, so the value shifts if that
     * enum is reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyAsyncEntryStartInterceptorV07x.ordinal();

    private static final String INTERCEPTOR = "ReactorNettyAsyncEntryStartInterceptorV07x";
    private static final String NAME = "com.fenvetra.reactor.netty." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    /**
     * All three strings derive from INTERCEPTOR. NAME adds the package-style prefix, DESCRIPTION
     * puts "entry." in front of NAME, and LOGGER_NAME uses a separate "tm" prefix, so renaming
     * INTERCEPTOR changes them together.
     */
    private static final String LOGGER_NAME = "com.fenvetra.tm." + INTERCEPTOR;

    /**
     * Taken from the same args object that is handed to the superclass, rather than injected as a
     * separate dependency.
     */
    private final TransactionMonitor transactionMonitor;
    private final ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector;
    private final ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector;
    private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ReactorNettyAsyncEntryStartInterceptorV07x(ATEPConstructorArgs args,
                                                      IConfigManager configManager,
                                                      AsyncConfiguration asyncConfiguration,
                                                      AsyncPayloadContextMap asyncPayloadContextMap,
                                                      AsyncTransactionUtil transactionUtil,
                                                      ThreadLocalManager threadLocalManager,
                                                      ReactorNettyHttpRequestReflector reactorNettyHttpRequestReflector,
                                                      ReactorNettyHttpResponseReflector reactorNettyHttpResponseReflector,
                                                      ReactorNettyReflectorUtils reactorNettyReflectorUtils,
                                                      TraceContextConfiguration traceContextConfiguration) {

        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, reactorNettyHttpResponseReflector);
        this.transactionMonitor = args.getTransactionMonitor();
        this.reactorNettyHttpRequestReflector = reactorNettyHttpRequestReflector;
        this.reactorNettyHttpResponseReflector = reactorNettyHttpResponseReflector;
        this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Starts false and becomes true only when setUpCorrelation reports it; a request without a
        // correlation header keeps it false.
        boolean ownsCrc = false;
        Object reactorNettyRequest = getHttpRequest(paramValues, invokedObject);
        // A null request ends the method with null, so neither trace context nor correlation is
        // set up, and the superclass begin logic never runs.
        if (reactorNettyRequest != null) {

            // The tracestate header is read only when the traceparent value is non-empty. Trace
            // context is set up before correlation, and both steps finish before the superclass
            // begin call below.
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparentHeader = reactorNettyReflectorUtils.getTraceparentHeader(logger, reactorNettyRequest);
                if (!StringOperations.isEmpty(traceparentHeader)) {
                    String tracestateHeader = reactorNettyReflectorUtils.getTracestateHeader(logger, reactorNettyRequest);
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeader(logger, reactorNettyRequest);
            if (!StringOperations.isEmpty(correlationHeader)) {
                logger.debugParams("Setting correlation header value {}", new Object[]{correlationHeader});
                // The boolean returned by setUpCorrelation is kept until the end of this method
                // and folded into the returned state.
                ownsCrc = transactionMonitor.setUpCorrelation(correlationHeader);
            }
            // InterceptorStateUtils.mergeStatus combines the superclass result with ownsCrc, so a
            // single returned value carries both the superclass state and the correlation flag.
            return InterceptorStateUtils.mergeStatus(
                    super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
                    ownsCrc);
        } else {
            return null;
        }
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // The exchange object itself is the async payload; a null is logged as a possible timing
        // problem and returned as null.
        if (invokedObject == null) {
            logger.debug("Async payload is missing, this might cause issues with BT time.");
            return null;
        }
        return invokedObject;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (invokedObject == null) {
            logger.debug("Error in initializing payload");
            return null;
        }
        // The payload comes from the BT context's per-class cache and is then initialized with the
        // request, the exchange, the class name and both reflectors. The cast assumes that cache
        // returns a ReactorNettyHttpPayload for this class.
        ReactorNettyHttpPayload payload = (ReactorNettyHttpPayload) btContext.getCachedPayloadInstance(ReactorNettyHttpPayload.class);
        payload.init(getHttpRequest(paramValues,invokedObject), invokedObject, className, reactorNettyHttpRequestReflector, reactorNettyHttpResponseReflector);
        return payload;

    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Reads the header again instead of reusing the value from onMethodBeginTracked, so the
        // answer reflects the exchange passed to this call; an empty header yields false.
        Object request = getHttpRequest(paramValues,invokedObject);
        String correlationHeader = reactorNettyReflectorUtils.getCorrelationHeader(logger, request);
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast expects the payload built by initPayLoad; its URL and URI are passed to
        // scrubAndAddUriProperty on the current transaction's snapshot.
        ReactorNettyHttpPayload servletRequest = (ReactorNettyHttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request and the invoked object are the same. Unlike getHttpResponse, a null here is
        // logged but still returned, leaving the null check to callers such as
        // onMethodBeginTracked.
        if(invokedObject == null) {
            logger.debug("Unable to retrieve Request object. Invoked object is null");
        }
        return invokedObject;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if(invokedObject == null) {
            logger.debug("Unable to retrieve Response object. Invoked object is null");
            return null;
        }
        return reactorNettyReflectorUtils.getResponse(logger,invokedObject);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        logger.debug("End - Reactor Netty entry interceptor");
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // Cleanup runs after the superclass end handling, which received this same response
        // reflector at construction, so the reflector stays usable throughout that handling.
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
