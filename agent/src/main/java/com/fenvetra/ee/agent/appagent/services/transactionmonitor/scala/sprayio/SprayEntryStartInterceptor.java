/*
 * Starts an asynchronous HTTP entry transaction for a Spray request, building on the shared async
 * HTTP entry base class. On method begin it pulls the request out of the intercepted arguments and
 * applies any incoming trace context and correlation header to the transaction monitor. It then
 * runs the base-class begin and folds the correlation-ownership flag into the returned state. The
 * payload, correlation-detection and snapshot hooks each take the request from the parameter array
 * again instead of keeping it in a field, so the singleton holds only its injected collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point interceptor for Spray HTTP requests.
 */
@Singleton
public class SprayEntryStartInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = "SprayEntryStartInterceptor";

    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    /**
     * Taken from the constant's position in the registry enum, so reordering that enum changes
     * this ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SprayEntryStartInterceptor.ordinal();
    private static final String DESC = "entry.scala.spray." + INTERCEPTOR;
    /**
     * Taken from the constructor arguments and used for the trace, correlation and snapshot calls
     * below.
     */
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SprayEntryStartInterceptor(AsyncConfiguration asyncConfiguration,
                                      IConfigManager configManager,
                                      AsyncPayloadContextMap asyncPayloadContextMap,
                                      ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil,
                                      ATEPConstructorArgs args,
                                      TraceContextConfiguration traceContextConfiguration)
    {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, null);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId)
    {
        // Stays false unless a correlation header is present and the monitor's setUpCorrelation
        // reports ownership.
        boolean ownsCrc = false;
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        // Trace headers are read only when propagation is enabled, and tracestate only when
        // traceparent is non-empty; for example, a request that carries only a tracestate header
        // leaves the trace context untouched.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = HttpRequests.getTraceparentHeader(logger, httpRequest);
            if(!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = HttpRequests.getTracestateHeader(logger, httpRequest);
                this.txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // Correlation is handled whether or not trace propagation is enabled.
        String correlationHeader = HttpRequests.getCorrelationHeader(logger, httpRequest);
        if(!StringOperations.isEmpty(correlationHeader)) {
            ownsCrc = txMonitor.setUpCorrelation(correlationHeader);
        }

        // Runs only after the trace context and correlation have been set on the monitor.
        Object parent = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        // The returned state carries both the base-class result and the correlation-ownership
        // flag.
        return InterceptorStateUtils.mergeStatus(parent, ownsCrc);
    }

    /**
     * The request object itself serves as the async payload.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return getHttpRequest(paramValues, invokedObject);
    }

    /**
     * Ignores invokedObject; the request comes only from the parameter array.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        return HttpRequests.getHttpRequestForEntryPoint(logger, paramValues);
    }

    /**
     * This entry point extracts no response object, so the result is always null.
     */
    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        return null;
    }

    /**
     * Builds the payload in two steps: initPayLoad fills it from the request, then
     * afterInitPayLoad finishes it, and only that second step receives isServiceEndPoint.
     */
    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className,
                                         String methodName, Object[] paramValues, boolean isServiceEndPoint,
                                         int transformationId) {

        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        afterInitPayLoad(payload, btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint);

        return payload;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId)
    {
        // The payload object comes from the business-transaction context's cache and is cast to
        // SprayRequest, then filled from the current request, invoked object and class name.
        SprayRequest payload = (SprayRequest) btContext.getCachedPayloadInstance(SprayRequest.class);
        final Object httpRequest = HttpRequests.getHttpRequestForEntryPoint(logger, paramValues);
        payload.init(httpRequest, invokedObject, className);
        return payload;
    }

    /**
     * Repeats the header lookup done at method begin and answers true only for a non-empty
     * correlation header.
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className,
                                               String methodName, Object[] paramValues) {
        Object httpRequest = HttpRequests.getHttpRequestForEntryPoint(logger, paramValues);
        String correlationHeader = HttpRequests.getCorrelationHeader(logger, httpRequest);
        return !StringOperations.isEmpty(correlationHeader);
    }

    /**
     * Ignores btContext and className; the URI from the Spray payload is attached as a property of
     * the current transaction's snapshot.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        SprayRequest sprayRequest = (SprayRequest)payload;
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.addToProperty("URI", sprayRequest.getUri());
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
     * Follows the same com.fenvetra.tm.scala logger prefix as the other Spray interceptors.
     */
    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.scala.SprayEntryStartInterceptor";
    }

}
