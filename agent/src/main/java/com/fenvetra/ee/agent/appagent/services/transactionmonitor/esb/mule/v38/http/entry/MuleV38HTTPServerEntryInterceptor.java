/*
 * Instruments a Mule HTTP server entry point as an asynchronous HTTP entry. It reads the request
 * through reflection from the "request" field of the first argument and treats the second argument
 * as the async payload. On method begin it applies W3C traceparent/tracestate headers when
 * propagation is enabled, then any correlation header, and merges the correlation ownership flag
 * into the base class's begin state. The payload hooks build a MuleV38HttpPayload, track the async
 * payload across threads with the request URI, and add the URL to the transaction snapshot. On
 * method end the response reflector is cleaned up after the base end handling, and only when begin
 * produced a state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleV38HTTPServerEntryInterceptor extends AAsyncHttpEntryInterceptor {

    /**
     * Position of this interceptor's entry in the registry's Id enum, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MuleV38HTTPServerEntryInterceptor.ordinal();
    private static final String INTERCEPTOR = "MuleV38HTTPServerEntryInterceptor";
    /**
     * NAME evaluates to "com.fenvetra.mule.MuleV38HTTPServerEntryInterceptor", and DESCRIPTION
     * puts "entry." in front of that value.
     */
    private static final String NAME = "com.fenvetra.mule." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry." + NAME;
    private static final String LOGGER_NAME = "com.fenvetra.tm.mule.http." + INTERCEPTOR;

    private final TransactionMonitor transactionMonitor;
    /**
     * The same instance is handed to the base constructor; this class keeps its own reference for
     * payload initialization and for cleanup at method end.
     */
    private final MuleHttpResponseReflector muleHttpResponseReflector;
    private final MuleHttpRequestReflector muleHttpRequestReflector;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public MuleV38HTTPServerEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager, AsyncConfiguration asyncConfiguration,
                                             AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager,
                                             MuleHttpRequestReflector muleHttpRequestReflector, MuleHttpResponseReflector muleHttpResponseReflector,
                                             TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, muleHttpResponseReflector);
        this.transactionMonitor = args.getTransactionMonitor();
        this.muleHttpResponseReflector = muleHttpResponseReflector;
        this.muleHttpRequestReflector = muleHttpRequestReflector;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Set to true only when setUpCorrelation returns true, and then merged into the state this
        // method returns.
        boolean ownsCrc = false;
        Object muleHttpRequest = getHttpMessage(invokedObject, paramValues);
        if (muleHttpRequest != null) {
            // Trace context is set up only when propagation is enabled and the traceparent header
            // is non-empty; the tracestate value is passed along as read, with no check of its
            // own.
            if (traceContextConfiguration.isPropagationEnabled()) {
                String traceparentHeader = MuleHttpReflectorUtils.getTraceparentHeader(muleHttpRequest);
                if (!StringOperations.isEmpty(traceparentHeader)) {
                    String tracestateHeader = MuleHttpReflectorUtils.getTracestateHeader(muleHttpRequest);
                    transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }

            String headerValue = MuleHttpReflectorUtils.getCorrelationHeader(muleHttpRequest);
            if (!StringOperations.isEmpty(headerValue)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting correlation header value " + headerValue);
                }
                // The boolean result records whether this entry took ownership of the correlation
                // set up from the header.
                ownsCrc = transactionMonitor.setUpCorrelation(headerValue);
            }
        } else {
            logger.debug("Mule Http Request is null");
        }
        // The base begin runs on every path, including a null request, and only after both header
        // steps have been applied.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        if(paramValues != null) {
            if(paramValues.length > 1) {
                return paramValues[1];
            } else {
                logger.debug("Async payload is missing, this might cause issues with BT time.");
            }
        }
        return null;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Fewer than two arguments means no async payload, so no payload is built and null is
        // returned before any lookup.
        if(invokedObject == null || paramValues == null || paramValues.length < 2) {
            return null;
        }
        // The payload instance comes from the business transaction context's cache and is
        // re-initialized here with this request's data.
        MuleV38HttpPayload payload = (MuleV38HttpPayload) btContext.getCachedPayloadInstance(MuleV38HttpPayload.class);

        payload.init(getHttpMessage(invokedObject, paramValues), invokedObject, className, muleHttpRequestReflector, muleHttpResponseReflector);
        String uri = payload.getUri();
        Object asyncPayload = getAsyncPayload(invokedObject, paramValues);
        // The async payload is linked to the URI for cross-thread tracking only when both are
        // present. For example, an empty URI skips tracking but still returns the payload.
        if(asyncPayload != null && StringOperations.isNotEmpty(uri)) {
            this.transactionMonitor.trackObjectAcrossThreadsCorrelationInfo(asyncPayload, uri);
            logger.debugParams("Tracking Uri: {} with {} as payload", new Object[]{uri, asyncPayload});
        }

        return payload;
    }

    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, boolean isServiceEndPoint, int transformationId) {
        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        afterInitPayLoad(payload, btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint);
        return payload;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object muleHttpRequest = getHttpMessage(invokedObject, paramValues);
        String correlationHeader = MuleHttpReflectorUtils.getCorrelationHeader(muleHttpRequest);
        return !StringOperations.isEmpty(correlationHeader);
    }

    /**
     * The invoked object is not used. The request comes only from the first argument's "request"
     * field.
     */
    protected Object getHttpMessage(Object invokedObject, Object[] paramValues) {
        if(paramValues == null || 1 > paramValues.length) {
            return null;
        } else {
            try {
                return ReflectionUtility.getField(paramValues[0], "request");
            } catch (ReflectionException e) {
                // Failures are logged only when the exception does not report itself as cached.
                // Null is returned in either case.
                if(!e.isCached())
                    this.logger.error("Could not get Mule HTTP request object", e);
                return null;
            }
        }
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        MuleV38HttpPayload servletRequest = (MuleV38HttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.scrubAndAddUriProperty(servletRequest.getUrl(), servletRequest.getUri());
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Passing null is enough, because getHttpMessage reads only the argument array.
        return getHttpMessage(null, paramValues);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        logger.debug("End - Mule entry interceptor");
        // With a null state neither the base end handling nor the reflector cleanup runs.
        // Otherwise cleanup follows the base end call.
        if(state != null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            muleHttpResponseReflector.cleanup();
        }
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
