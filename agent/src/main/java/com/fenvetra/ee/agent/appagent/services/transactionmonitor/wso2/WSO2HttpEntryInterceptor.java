/*
 * Entry interceptor for inbound WSO2 HTTP requests that expects the request in the second call
 * argument and the async payload in the first. On method begin it reads the request first and
 * exits with null when there is none. Otherwise it sets up trace context when propagation is
 * enabled and the traceparent header is present, and sets up correlation when the correlation
 * header is present. It also identifies the Netty version on first use, then merges the
 * correlation result into the status returned by the superclass. The other methods give the
 * superclass what it asks for: a WSO2HttpPayload for matching, the snapshot URI, and whether a
 * correlation header exists. Header values are read through the Netty v4 request reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpEntryInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = "WSO2HttpEntryInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpEntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.wso2.http." + INTERCEPTOR;
    private static final String LOGGER = "com.fenvetra.tm.wso2." + INTERCEPTOR;

    /**
     * Reads the correlation, traceparent and tracestate headers from the Netty request; it is also
     * passed to WSO2HttpPayload.init.
     */
    private final NettyV4HttpRequestReflector requestReflector;
    /**
     * The same instance is passed to the superclass constructor and kept here for
     * WSO2HttpPayload.init.
     */
    private final NettyV4HttpResponseReflector responseReflector;
    private final TransactionMonitor transactionMonitor;
    private final NettyV4Version nettyV4Version;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public WSO2HttpEntryInterceptor(AsyncConfiguration asyncConfiguration,
                                    IConfigManager configManager,
                                    AsyncPayloadContextMap asyncPayloadContextMap,
                                    ThreadLocalManager threadLocalManager,
                                    AsyncTransactionUtil transactionUtil,
                                    ATEPConstructorArgs args,
                                    NettyV4HttpRequestReflector requestReflector,
                                    NettyV4HttpResponseReflector responseReflector,
                                    NettyV4Version nettyV4Version,
                                    TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager,
                responseReflector);
        transactionMonitor = args.getTransactionMonitor();
        this.requestReflector = requestReflector;
        this.responseReflector = responseReflector;
        this.nettyV4Version = nettyV4Version;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * A null request ends the call before the superclass runs, so no transaction is begun for it.
     * The Netty version check runs on the non-null path before super.onMethodBeginTracked, so the
     * version is looked up before the superclass handles the request.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Object httpRequest = getHttpRequest(paramValues, invokedObject);

        if (httpRequest != null) {

            if (traceContextConfiguration.isPropagationEnabled()) {
                setupTrace(httpRequest);
            }

            // Captured before the superclass call so that InterceptorStateUtils.mergeStatus can
            // combine it with the superclass result.
            boolean correlationEnabled = setupCorrelation(httpRequest);

            // The lookup runs only while the version is unidentified, so later requests skip it.
            if (!nettyV4Version.isNettyVersionIdentified()) {
                nettyV4Version.identifyNettyVersion();
            }

            return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), correlationEnabled);
        }

        logger.debug("Returning as fetched request is null");
        return null;
    }

    /**
     * The async payload is the first argument, while the HTTP request is the second (see
     * getHttpRequest); both methods index paramValues without checking its length.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return paramValues[0];
    }

    /**
     * Returns false without touching the transaction monitor when the header is null or empty;
     * otherwise returns whatever setUpCorrelation reports.
     */
    private boolean setupCorrelation(Object httpRequestObj) {
        String correlationHeader = requestReflector.getCorrelationHeader(logger, httpRequestObj);
        if (StringOperations.isNotEmpty(correlationHeader)) {
            logger.debugParams("Retrieved correlation header value {}", correlationHeader);
            return transactionMonitor.setUpCorrelation(correlationHeader);
        }
        return false;
    }

    /**
     * Tracestate is read only when traceparent is non-empty, and it is passed on as read, even if
     * it is null or empty.
     */
    private void setupTrace(Object requestObj) {
        String traceparentValue = requestReflector.getTraceparentHeader(logger, requestObj);
        if (StringOperations.isNotEmpty(traceparentValue)) {
            String tracestateValue = requestReflector.getTracestateHeader(logger, requestObj);
            transactionMonitor.setUpTraceContext(traceparentValue, tracestateValue);
        }
    }

    /**
     * Expects at least two arguments: with fewer, paramValues[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        return paramValues[1];
    }

    /**
     * Reads the correlation header again instead of reusing setupCorrelation's result, so the
     * answer depends only on the request in paramValues[1].
     */
    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        String correlationHeader = requestReflector.getCorrelationHeader(logger, httpRequest);
        final boolean isCorrelationHeaderPresent = StringOperations.isNotEmpty(correlationHeader);

        if (logger.isDebugEnabled()) {
            logger.debug("Correlation header is " + (isCorrelationHeaderPresent ? "found" : "not found"));
        }

        return isCorrelationHeaderPresent;
    }


    /**
     * The cast assumes the payload is the WSO2HttpPayload that initPayLoad builds; any other
     * IMatchPointPayload type throws ClassCastException. entryPointType is not used.
     */
    @Override
    protected void addDisplayNameForSnapshot(IBTContext transaction, String entryPointType, IMatchPointPayload matchPointPayload) {
        WSO2HttpPayload http = (WSO2HttpPayload) matchPointPayload;

        final ICurrentTransactionContext context = transaction.getCurrentTransaction();
        final Snapshot snapshot = context.getSnapshot();
        snapshot.scrubAndAddUriProperty(http.getUrl(), http.getUri());
    }

    /**
     * Reuses the WSO2HttpPayload instance cached on the context instead of allocating one per
     * request, then loads it from this call's request, intercepted object, class name and both
     * reflectors.
     */
    @Override
    protected IMatchPointPayload initPayLoad(IBTContext context, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        WSO2HttpPayload httpPayload = (WSO2HttpPayload) context.getCachedPayloadInstance(WSO2HttpPayload.class);
        Object httpRequest = getHttpRequest(paramValues, invokedObject);

        httpPayload.init(httpRequest, invokedObject, className, requestReflector, responseReflector);
        return httpPayload;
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
        return LOGGER;
    }
}
