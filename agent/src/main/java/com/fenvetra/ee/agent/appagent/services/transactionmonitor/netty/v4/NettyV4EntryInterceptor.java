/*
 * Intercepts the start and end of a Netty 4 inbound HTTP handler call to begin and finish async
 * transaction tracking for a request. The begin callback checks that Netty monitoring is enabled
 * and that the call matches the rule's validator config. processHttpEntry then reads the request
 * from paramValues[1] and the channel from the context in paramValues[0], stores the scheme keyed
 * by the request and the URI keyed by the channel, sets up trace context and correlation from
 * headers, and hands off to AAsyncHttpEntryInterceptor. The end callback clears the request-keyed
 * entry, then delegates to the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4EntryInterceptor extends AAsyncHttpEntryInterceptor {

    private static final String INTERCEPTOR = "NettyV4EntryInterceptor";
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, returned by
     * getInterceptorId; reordering that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4EntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.NettyV4EntryInterceptor";
    private static final String DESC = "entry.netty.v4.http.NettyV4EntryInterceptor";
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4.NettyV4EntryInterceptor";
    protected final NettyV4Utils nettyV4Utils;
    private final TransactionMonitor transactionMonitor;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4HttpResponseReflector nettyV4HttpResponseReflector;
    private final NettyV4Version nettyV4Version;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public NettyV4EntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                              AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
                              AsyncTransactionUtil asyncTransactionUtil, ThreadLocalManager threadLocalManager,
                              NettyConfiguration nettyConfiguration, NettyV4HttpRequestReflector nettyRequestReflector,
                              NettyV4HttpResponseReflector nettyV4HttpResponseReflector, NettyV4Utils nettyV4Utils,
                              NettyV4Version nettyV4Version, TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager, nettyV4HttpResponseReflector);
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4HttpRequestReflector = nettyRequestReflector;
        // The response reflector is given to the base class and also kept here, so initPayLoad can
        // pass it to each payload together with the request reflector.
        this.nettyV4HttpResponseReflector = nettyV4HttpResponseReflector;
        this.transactionMonitor = args.getTransactionMonitor();
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4Version = nettyV4Version;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int bciProcessTag) {
        // Returning null as the state also makes onMethodEndTracked return early, so a disabled
        // configuration skips both ends of the call.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }

        // Skip entries that do not match the rule's validator config.
        NettyRuleContext ruleContext = CustomActivityUtil.getRuleContext(transactionMonitor.getBciEngine(), bciProcessTag, NettyRuleContext.class);
        final ValidatorConfig validatorConfig = ruleContext.getValidatorConfig();
        // The validator sees the receiver, class, method and arguments, and the last two arguments
        // are passed as null. A rejected call returns null, which has the same effect on the end
        // callback as the disabled case.
        if (!nettyV4Utils.isValidPayload(validatorConfig, invokedObject,
                className, methodName, paramValues, null, null)) {
            logger.trace("Returning as entry does not match validator config");
            return null;
        }

        return processHttpEntry(invokedObject, className, methodName, paramValues, bciProcessTag);
    }

    protected Object processHttpEntry(Object invokedObject, String className, String methodName, Object[] paramValues, int bciProcessTag) {
        // The version is identified lazily by the first entry that reaches this point and is not
        // identified again once it is known.
        if (!nettyV4Version.isNettyVersionIdentified()) {
            nettyV4Version.identifyNettyVersion();
        }
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        Object channel = getAsyncPayload(invokedObject, paramValues);
        String scheme = nettyV4Utils.getScheme(channel, logger);
        // The scheme is stored against the request object and the URI against the channel, so code
        // holding either object can look up its value across threads. Either one is skipped, with
        // a debug log, when its key is null or its value is empty.
        trackObjectWithKey(httpRequest, scheme, "request", "scheme");
        String uri = nettyV4HttpRequestReflector.getURI(httpRequest);
        trackObjectWithKey(channel, uri, "channel", "uri");
        // Trace context is set up before correlation and before the base class begins the
        // transaction, and only when propagation is enabled.
        if (traceContextConfiguration.isPropagationEnabled()) {
            setupTrace(httpRequest);
        }
        boolean isCrcCreated = setupCorrelation(httpRequest);
        Object interceptorState = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, bciProcessTag);
        // The state returned is the base class state merged with whether a correlation was
        // created; onMethodEndTracked hands this merged state back to the base class unchanged.
        return InterceptorStateUtils.mergeStatus(interceptorState, isCrcCreated);
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // Expects paramValues[0] to be the ChannelHandlerContext; a null context yields a null
        // channel instead of an exception.
        if (paramValues[0] == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Reads the same correlation header that setupCorrelation uses; only a non-empty value
        // counts as found.
        String correlationHeader = nettyV4HttpRequestReflector.getCorrelationHeader(logger, getHttpRequest(paramValues, invokedObject));
        return StringOperations.isNotEmpty(correlationHeader);
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int bciProcessTag) {
        // Reuses the payload instance that the BT context caches for this class and re-initializes
        // it with this call's arguments and both reflectors, instead of allocating a new payload.
        NettyV4HttpMessagePayload nhmp = btContext.getCachedPayloadInstance(NettyV4HttpMessagePayload.class);
        nhmp.init(paramValues, invokedObject, className, nettyV4HttpRequestReflector, nettyV4HttpResponseReflector);
        return nhmp;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // A null request is only logged and is still returned. Callers handle it:
        // trackObjectWithKey skips a null key, and onMethodEndTracked skips the removal.
        // paramValues must hold at least two elements.
        if (paramValues[1] == null) {
            logger.debug("HttpRequest object is null");
        }
        return paramValues[1];
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast throws ClassCastException for any payload that is not a
        // NettyHttpMessagePayload.
        NettyHttpMessagePayload nettyPayload = (NettyHttpMessagePayload) payload;
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

        //setting some url params
        Snapshot snapshot = ctc.getSnapshot();
        snapshot.scrubAndAddUriProperty(nettyPayload.getUrl(), nettyPayload.getUri());
    }

    @Override
    public void onMethodEndTracked(Object interceptorState, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable throwable, Object returnValue, int bciProcessTag) {
        // A null state means the begin callback returned null, for example because Netty was
        // disabled or the validator rejected the call, so there is nothing to finish.
        if (interceptorState == null) {
            logger.trace("Returning as state is null.");
            return;
        }
        Object httpRequest = getHttpRequest(paramValues, invokedObject);
        if (httpRequest != null) {
            // Only the request-keyed scheme entry is removed here; this method leaves the
            // channel-keyed URI entry untouched.
            transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(httpRequest);
        } else {
            logger.debug("Unable to clear the stashed scheme info as request is null."); }
        super.onMethodEndTracked(interceptorState, invokedObject, className, methodName, paramValues, throwable, returnValue, bciProcessTag);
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
        return LOGGER_NAME;
    }

    private void setupTrace(Object httpRequest) {
        // The tracestate header is read only when a non-empty traceparent is present, and it is
        // passed on even when it is empty or absent.
        String traceParent = nettyV4HttpRequestReflector.getTraceparentHeader(logger, httpRequest);
        if (StringOperations.isNotEmpty(traceParent)) {
            String traceState = nettyV4HttpRequestReflector.getTracestateHeader(logger, httpRequest);
            transactionMonitor.setUpTraceContext(traceParent, traceState);
        }
    }

    private boolean setupCorrelation(Object httpRequest) {
        // Returns the monitor's result for a non-empty header and false otherwise;
        // processHttpEntry merges this flag into the interceptor state.
        String crcHeaderValue = nettyV4HttpRequestReflector.getCorrelationHeader(logger, httpRequest);
        if (StringOperations.isNotEmpty(crcHeaderValue)) {
            logger.debugParams("Retrieved correlation header is {}", crcHeaderValue);
            return transactionMonitor.setUpCorrelation(crcHeaderValue);
        }
        return false;
    }

    private void trackObjectWithKey(Object keyObj, String objToPut, String keyDesc, String objDesc) {
        // keyDesc and objDesc only label the log lines. For example, a request whose scheme is
        // "https" is tracked as request -> "https", while a null channel logs "Unable to track uri
        // with channel" and stores nothing.
        if (keyObj != null && StringOperations.isNotEmpty(objToPut)) {
            transactionMonitor.trackObjectAcrossThreadsCorrelationInfo(keyObj, objToPut);
            logger.traceParams("Tracking {}: {} with {}: {}", objDesc, objToPut, keyDesc, keyObj);
        } else {
            logger.debugParams("Unable to track {} with {}", objDesc, keyDesc);
        }
    }
}
