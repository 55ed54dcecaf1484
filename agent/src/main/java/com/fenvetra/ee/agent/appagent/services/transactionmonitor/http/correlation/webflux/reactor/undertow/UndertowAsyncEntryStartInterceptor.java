/*
 * Starts tracking an async HTTP entry on Undertow, treating the first intercepted argument as the
 * request, the response and the async payload alike. On begin it reads the request's trace-context
 * headers when propagation is enabled. It then reads the correlation header, sets up correlation
 * through TransactionMonitor, runs the parent's begin logic and merges the correlation flag into
 * its result. The parent calls back into the protected hooks here to build the
 * UndertowHttpPayload, test for a correlation header and add the URL and URI to the snapshot. On
 * end the parent's end logic runs first, and the response reflector's cleanup follows.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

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
public class UndertowAsyncEntryStartInterceptor extends AAsyncHttpEntryInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryStartInterceptor.ordinal();
    private static final String INTERCEPTOR = "UndertowAsyncEntryStartInterceptor";
    private static final String NAME = "com.fenvetra.reactor.undertow." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final String LOGGER_NAME = "com.fenvetra.tm." + INTERCEPTOR;

    /**
     * Taken from the constructor args rather than injected on its own. It is used for
     * trace-context setup, correlation setup and the current transaction's snapshot.
     */
    private final TransactionMonitor transactionMonitor;

    private final UndertowHttpRequestReflector undertowHttpRequestReflector;

    private final UndertowHttpResponseReflector undertowHttpResponseReflector;

    private final UndertowReflectorUtils undertowReflectorUtils;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public UndertowAsyncEntryStartInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager, UndertowHttpRequestReflector undertowHttpRequestReflector, UndertowHttpResponseReflector undertowHttpResponseReflector, UndertowReflectorUtils undertowReflectorUtils, TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, undertowHttpResponseReflector);
        this.transactionMonitor = args.getTransactionMonitor();
        this.undertowHttpRequestReflector = undertowHttpRequestReflector;
        this.undertowHttpResponseReflector = undertowHttpResponseReflector;
        this.undertowReflectorUtils = undertowReflectorUtils;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Stays false unless a non-empty correlation header is found and setUpCorrelation reports
        // success.
        boolean isCorrelationStarted = false;

        Object request = getHttpRequest(paramValues, invokedObject);

        // With no arguments getHttpRequest yields null, so no headers are read and the parent's
        // begin logic is skipped entirely.
        if (request == null)
            return null;

        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = undertowReflectorUtils.getTraceparentHeader(logger, request);
            // The tracestate header is only read when a traceparent value is present. An empty or
            // missing traceparent skips trace-context setup.
            if (!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = undertowReflectorUtils.getTracestateHeader(logger, request);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Read whether or not propagation is enabled, so one request can get both trace context
        // and correlation set up.
        String value = undertowReflectorUtils.getCorrelationHeader(logger, request);
        if (!StringOperations.isEmpty(value)) {
            logger.debugParams("Setting correlation header value {}", new Object[]{value});
            isCorrelationStarted = transactionMonitor.setUpCorrelation(value);
        }

        // Correlation is set up before the parent's begin runs. Its success flag travels in the
        // merged state returned to the caller.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues,
                transformationId), isCorrelationStarted);
    }


    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // Uses the same first argument as the request; a null or empty array yields null.
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Async payload is missing, this might cause issues with BT time.");
            return null;
        }

        return paramValues[0];
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Error in initializing payload");
            return null;
        }

        // The payload object is fetched from the business-transaction context's cache rather than
        // created here. init fills it with the current call's request, invoked object, class name
        // and both reflectors.
        UndertowHttpPayload undertowPayload = (UndertowHttpPayload) btContext.getCachedPayloadInstance(UndertowHttpPayload.class);
        undertowPayload.init(getHttpRequest(paramValues, invokedObject), invokedObject, className, undertowHttpRequestReflector, undertowHttpResponseReflector);
        return undertowPayload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Re-reads the header from the request instead of reusing the value read in
        // onMethodBeginTracked.
        Object request = getHttpRequest(paramValues, invokedObject);

        String value = undertowReflectorUtils.getCorrelationHeader(logger, request);
        return !StringOperations.isEmpty(value);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast relies on the payload having been produced by initPayLoad above.
        UndertowHttpPayload servletRequest = (UndertowHttpPayload) payload;

        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        // Both the URL and the URI from the payload are passed for scrubbing and recording on the
        // current transaction's snapshot.
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Unable to retrieve Request object");
            return null;
        }

        return paramValues[0];
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Unable to retrieve Response object");
            return null;
        }

        // The response is the same first argument as the request, so both reflectors work on one
        // object.
        return paramValues[0];
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        logger.debug("End - Undertow async entry interceptor");
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

        // Runs after the parent's end handling, so the reflector is only cleaned up once that
        // handling has returned.
        undertowHttpResponseReflector.cleanup();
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
