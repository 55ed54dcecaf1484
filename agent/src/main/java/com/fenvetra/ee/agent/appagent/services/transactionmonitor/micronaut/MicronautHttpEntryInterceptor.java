/*
 * Starts transaction tracking for a Micronaut HTTP entry call whose request object is the second
 * argument, building on the inherited asynchronous HTTP entry logic. When tracking begins it reads
 * the W3C trace-context headers (only if propagation is enabled) and the correlation header
 * through MicronautHttpRequestReflector and hands them to the TransactionMonitor. It then merges
 * the superclass's begin result with whether this call set up correlation. The overridden hooks
 * give the inherited logic the same request object as async payload, a ServletRequest payload
 * initialised from it, and the URL and URI for the current snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MicronautHttpEntryInterceptor extends AAsyncHttpEntryInterceptor {
    /**
     * Registry slot taken from the enum constant's position, so it changes if the constants in
     * FastInterceptorClassRegistry.Id are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MicronautHttpEntryInterceptor.ordinal();
    private static final String NAME = "MicronautHttpEntryInterceptor";
    private static final String DESC = "netty.micronaut.MicronautHttpEntryInterceptor";
    /**
     * Reads the correlation, traceparent and tracestate headers from the raw request, and is also
     * handed to every ServletRequest payload in initPayLoad.
     */
    private final MicronautHttpRequestReflector requestReflector;
    private final MicronautHttpResponseReflector responseReflector;
    /**
     * Taken from the shared constructor arguments rather than injected on its own; it receives the
     * correlation and trace-context setup for each tracked request.
     */
    private final TransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public MicronautHttpEntryInterceptor(AsyncConfiguration asyncConfiguration, IConfigManager configManager,
                                         AsyncPayloadContextMap asyncPayloadContextMap, ThreadLocalManager threadLocalManager,
                                         AsyncTransactionUtil transactionUtil, ATEPConstructorArgs args,
                                         MicronautHttpRequestReflector requestReflector, MicronautHttpResponseReflector responseReflector,
                                         TraceContextConfiguration traceContextConfiguration) {
        // responseReflector goes to the superclass and is also kept here, because initPayLoad
        // passes it to each payload.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, responseReflector);
        this.transactionMonitor = args.getTransactionMonitor();
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object request = getHttpRequest(paramValues, invokedObject);
        // With no request at index 1, null is returned without calling the superclass, so neither
        // trace nor correlation is set up and nothing is tracked.
        if (request != null) {
            //Setup the trace if its configured
            if (traceContextConfiguration.isPropagationEnabled()) {
                setupTrace(request);
            }

            // Trace and correlation are set up before the superclass call, so the
            // TransactionMonitor already holds them when that call runs; ownsCrc records whether
            // this call established the correlation and is folded into the returned state by
            // mergeStatus.
            boolean ownsCrc = setupCorrelation(request);
            return InterceptorStateUtils.mergeStatus(
                    super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
        } else {
            return null;
        }
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // Uses the same object as getHttpRequest, so the async payload is null whenever no request
        // is found.
        return getHttpRequest(paramValues, invokedObject);
    }

    /**
     * Returns true only when the header is non-empty and TransactionMonitor.setUpCorrelation
     * returns true; a null or empty header leaves the monitor untouched and yields false.
     */
    protected boolean setupCorrelation(Object request) {
        String headerValue = requestReflector.getCorrelationHeader(request);
        if (!StringOperations.isEmpty(headerValue)) {
            logger.debugParams("Setting correlation header value {}", headerValue);
            return this.transactionMonitor.setUpCorrelation(headerValue);
        }
        return false;
    }

    /**
     * tracestate is read only once traceparent is known to be non-empty, and it is passed on even
     * if empty; a null or empty traceparent sets nothing up.
     */
    protected void setupTrace(Object request) {
        String traceparentHeader = requestReflector.getTraceparentHeader(request);
        if (!StringOperations.isEmpty(traceparentHeader)) {
            String tracestateHeader = requestReflector.getTracestateHeader(request);
            transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
        }
    }
    /**
     * Needs at least two parameters, e.g. (ctx, request) yields request; with fewer, or a null
     * array, it logs and returns null. invokedObject is not consulted, and index 1 may itself hold
     * null.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        //HttpRequest is in the param
        if (paramValues != null && paramValues.length >= 2) {
            return paramValues[1];
        }
        logger.debug("Cannot get http request because it is either null or not available from parameters");
        return null;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Same header lookup as setupCorrelation but without touching the TransactionMonitor; it
        // only reports whether a non-empty header exists.
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = requestReflector.getCorrelationHeader(httpRequest);
        boolean found = !StringOperations.isEmpty(correlationHeader);
        // The isDebugEnabled check keeps the message string from being built when debug logging is
        // off.
        if (logger.isDebugEnabled()) {
            logger.debug("Correlation header is " + (found ? "found" : "not found"));
        }
        return found;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast requires the payload to be a ServletRequest, as initPayLoad builds it; any
        // other payload type throws ClassCastException here.
        ServletRequest request = (ServletRequest) payload;
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // Without a current transaction there is no snapshot to label, so the method logs and
        // returns.
        if (context == null) {
            logger.debug("Current transaction is null");
            return;
        }
        Snapshot snapshot = context.getSnapshot();
        // Both the full URL and the URI from the payload go to the snapshot, which scrubs them
        // before adding the property.
        snapshot.scrubAndAddUriProperty(request.getUrl(), request.getUri());
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                             Object[] paramValues, int transformationId) {
        //Create the request
        ServletRequest payload = btContext.getCachedPayloadInstance(ServletRequest.class);
        // Reads index 1 with no length check, so this relies on paramValues holding at least two
        // elements.
        Object requestContext = paramValues[1];
        // init fills the payload from the raw request, the invoked object, the class name and both
        // reflectors, so later reads of URL and URI go through them.
        payload.init(requestContext, invokedObject, className, requestReflector, responseReflector);
        return payload;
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
    public String getLoggerName() {
        // Uses the same Micronaut prefix as the static logger in
        // MicronautHttpErrorCodeInterceptor, so both interceptors log under one hierarchy.
        return "com.fenvetra.tm.micronaut." + NAME;
    }
}
