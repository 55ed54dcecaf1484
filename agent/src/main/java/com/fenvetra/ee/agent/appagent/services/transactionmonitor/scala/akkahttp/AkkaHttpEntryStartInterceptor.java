/*
 * Handles the entry call of an Akka HTTP server request. onMethodBeginTracked checks that the
 * first argument is an Akka HttpRequest, hands it to AkkaHttpIntrospector, applies any incoming
 * traceparent, tracestate and correlation headers to the transaction monitor, and then defers to
 * AAsyncHttpEntryInterceptor. The protected overrides fill in the base class's hooks, and each
 * takes the first argument as the request. initPayLoad wraps that request in a cached
 * AkkaHttpRequest payload, and addDisplayNameForSnapshot later reads the URI back from that
 * payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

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
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpEntryStartInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = "AkkaHttpEntryStartInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    /**
     * An enum ordinal, so reordering the constants of FastInterceptorClassRegistry.Id changes this
     * value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpEntryStartInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;
    /**
     * Uses the same name that getLoggerName returns.
     */
    private static final IADLogger akkaLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    private final ITransactionMonitor txMonitor;
    private final AkkaHttpResponseReflector akkaHttpResponseReflector;
    private final AkkaHttpRequestReflector akkaHttpRequestReflector;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public AkkaHttpEntryStartInterceptor(AsyncConfiguration asyncConfiguration,
                                         IConfigManager configManager,
                                         AsyncPayloadContextMap asyncPayloadContextMap,
                                         ThreadLocalManager threadLocalManager,
                                         AsyncTransactionUtil transactionUtil,
                                         ATEPConstructorArgs args,
                                         AkkaHttpResponseReflector akkaHttpResponseReflector,
                                         AkkaHttpRequestReflector akkaHttpRequestReflector,
                                         TraceContextConfiguration traceContextConfiguration) {
        // The response reflector goes to the base class and is also kept here, because initPayLoad
        // passes it to the payload.
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, akkaHttpResponseReflector);
        txMonitor = args.getTransactionMonitor();
        this.akkaHttpRequestReflector = akkaHttpRequestReflector;
        this.akkaHttpResponseReflector = akkaHttpResponseReflector;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Stays false unless the monitor accepts an incoming correlation header below.
        boolean isCorrelationHeaderFound = false;

        //incoming HttpRequest instance
        if (paramValues == null || paramValues.length == 0) {
            akkaLogger.debug("Error in retrieving the parameter values.");
            return null;
        }
        Object httpRequest = paramValues[0];
        // This is an exact class-name match, so a subclass or any other request type returns null
        // and nothing is set up for that call.
        if (httpRequest == null || !"akka.http.scaladsl.model.HttpRequest".equals(httpRequest.getClass().getName())) {
            akkaLogger.debugParams("Unsupported parameter for entry API= {}.", new Object[]{httpRequest});
            return null;
        }

        AkkaHttpIntrospector.setAkkaRequest(httpRequest);

        // When propagation is enabled, tracestate is read only if traceparent is non-empty; a
        // request with tracestate but no traceparent leaves the trace context untouched.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceContextHeader = AkkaHttpReflectorUtils.getTraceparentHeader(httpRequest);
            if (!StringOperations.isEmpty(traceContextHeader)) {
                String traceStateHeader = AkkaHttpReflectorUtils.getTracestateHeader(httpRequest);
                txMonitor.setUpTraceContext(traceContextHeader, traceStateHeader);
            }
        }

        String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
        if (!StringOperations.isEmpty(correlationHeader)) {
            // The flag records whether setUpCorrelation succeeded, not just whether the header was
            // present.
            isCorrelationHeaderFound = txMonitor.setUpCorrelation(correlationHeader);
        }

        // Runs after the trace and correlation setup, so the monitor already holds that context
        // when the base class begins tracking.
        Object interceptorState = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Folds the correlation result into the state the base class returned, and that merged
        // state is what this hook hands back.
        interceptorState = InterceptorStateUtils.mergeStatus(interceptorState, isCorrelationHeaderFound);
        return interceptorState;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // Returns the first argument, the same request object that getAsyncPayload returns; an
        // empty array throws ArrayIndexOutOfBoundsException.
        return paramValues[0];
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return paramValues[0];
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Reuses the context's cached payload for AkkaHttpRequest, and the cast relies on the
        // context returning an instance of the class it is given.
        AkkaHttpRequest payload = (AkkaHttpRequest) btContext.getCachedPayloadInstance(AkkaHttpRequest.class);
        Object httpRequest = paramValues[0];
        // Re-initializes the cached payload on every call, so it holds nothing from an earlier
        // request.
        payload.init(httpRequest, invokedObject, className, akkaHttpRequestReflector, akkaHttpResponseReflector);
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // first param is akka.http.scaladsl.model.HttpRequest
        Object httpRequest = paramValues[0];
        // Unlike onMethodBeginTracked, this reports true for any non-empty header, whether or not
        // the monitor would accept it.
        String correlationHeader = AkkaHttpReflectorUtils.getCorrelationHeader(httpRequest);
        return !StringOperations.isEmpty(correlationHeader);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast holds for payloads built by initPayLoad.
        AkkaHttpRequest akkaHttpRequest = (AkkaHttpRequest) payload;
        // Assumes the monitor has a current transaction, since a null one would throw here.
        Snapshot snapshot = txMonitor.getCurrentTransaction().getSnapshot();
        snapshot.addToProperty("URI", akkaHttpRequest.getUri());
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
        return "com.fenvetra.tm.scala." + INTERCEPTOR;
    }

}
