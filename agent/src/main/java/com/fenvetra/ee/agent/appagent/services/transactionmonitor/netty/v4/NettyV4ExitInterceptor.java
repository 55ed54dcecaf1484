/*
 * Starts a Netty 4 asynchronous HTTP exit call and writes correlation and trace headers into the
 * outgoing request. onMethodBeginTracked filters calls by configuration and validator config and
 * identifies the Netty version until it is known. It then uses the channel promise in the second
 * argument to track each request once across threads before handing off to the parent HTTP
 * correlation interceptor. The parent calls the hooks here: host details from the channel and
 * request URI, a correlation header built from a caller chain extended with the async registration
 * id, traceparent and tracestate headers, and a snapshot carrying an async property. The
 * OpenTelemetry hooks wrap the request in a propagator and add an http.url attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Netty V4 Exit Interceptor
 */
@Singleton
public class NettyV4ExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "NettyV4ExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http.NettyV4ExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.netty.v4.com.singularity.NettyV4ExitInterceptor");

    /**
     * Turns the transaction context and caller chain into the correlation header value written
     * onto the request.
     */
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Read from the same registry entry, getNettyADDRegInfo, that the end interceptor uses, so
     * start and end share one registration.
     */
    private final ADDRegistrationInfo nettyV4ADDRegInfo;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Version nettyV4Version;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ExitInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry ,
                                   TxCorrelator txCorrelator, AsyncExitADDRegistrar asyncExitADDRegistrar,
                                   NettyConfiguration nettyConfiguration, NettyV4Version nettyV4Version,
                                   NettyV4HttpRequestReflector nettyV4HttpRequestReflector,
                                   NettyV4Utils nettyV4Utils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.nettyV4ADDRegInfo = asyncExitADDRegInfoRegistry.getNettyADDRegInfo();
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Version = nettyV4Version;
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.nettyV4Utils = nettyV4Utils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Checked first, so a disabled configuration returns null before any rule lookup, promise
        // tracking or registration work.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }
        // skip exits that do not match the validator config
        NettyRuleContext ruleContext = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = ruleContext.getValidatorConfig();
        // A call that fails the validator returns null here, so no exit call starts and the
        // promise is not tracked.
        if(!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as exit does not match validator config");
            return null;
        }
        // Version identification is retried on each call until isNettyVersionIdentified reports
        // true.
        if (!nettyV4Version.isNettyVersionIdentified()) {
            nettyV4Version.identifyNettyVersion();
        }
        //Check if an exit call for this channelPromise is already being tracked. If so, then we should skip creating another.
        // This will allow us to skip any subsequently invoked methods
        if (paramValues[1] != null) {
            // The first call for a promise stores Boolean.TRUE as its marker. A later call with
            // the same promise finds the marker and returns null. For example, two nested write
            // methods sharing one promise produce one exit call.
            if (txMonitor.lookupObjectAcrossThreadsCorrelationInfo(paramValues[1]) == null) {
                txMonitor.trackObjectAcrossThreadsCorrelationInfo(paramValues[1], Boolean.TRUE);
                if(logger.isTraceEnabled()) {
                    logger.traceParams("Tracking channelPromise: {} for request: {}",
                            new Object[]{paramValues[1], paramValues[0]});
                }
            } else {
                logger.trace("Returning as an exit call for the current request is already created.");
                return null;
            }

            // Gets the registered id, or queues the registration info when none is available yet.
            // The result, possibly null, goes to removeAsyncExitInfoIfNullAddId before the parent
            // starts the exit call.
            Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(nettyV4ADDRegInfo);
            AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } else {
            // Without a promise there is no key for duplicate tracking, so no exit call is
            // started.
            logger.debug("Returning as channelPromise(paramValues[1]) for the request is null.");
            return null;
        }
    }

    /*
     * returns the host and port for creating appropriate backends.
     * Host and port is null: when the channel of the invoked object is null
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues){
        // The channel is read from the invoked object, not from the arguments; the request URI
        // comes from the first argument.
        Object channel = nettyV4HttpRequestReflector.getChannel(invokedObject);
        if (channel == null) {
            logger.debug("Unable to retrieve HttpHost info as channel is null.");
            return null;
        }
        // The secure flag of the channel decides the scheme of the HTTPHost built below.
        boolean isHttps = nettyV4Utils.isSecure(channel, logger);
        // paramValues[0] is passed to the reflector without a null check here.
        String requestURI = nettyV4HttpRequestReflector.getURI(paramValues[0]);
        return nettyV4HttpRequestReflector.createHttpHost(isHttps,channel,requestURI);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object invocation,
                                               ICurrentTransactionContext context, int transformationId){
        // Repeats the id lookup done in onMethodBeginTracked, so the header uses whatever id is
        // registered at the time the header is built.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(nettyV4ADDRegInfo);
        // The caller chain is extended with the async registration id before the header is
        // computed.
        List<ComponentLink> asyncCR = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        String headerVal = txCorrelator.getCorrelationHeader(context, asyncCR);
        // The header value is computed even when the request is null, but it is only written onto
        // a non-null request.
        if (paramValues[0] != null) {
            nettyV4HttpRequestReflector.addCorrelationHeader(paramValues[0], headerVal);
        } else {
            logger.debug("Unable to add header as request is null.");
        }
    }

    @Override
    protected void propagateTraceContext(Object object, Object[] paramValues,
                                         Throwable thrownException, Object returnedValue,
                                         TraceContext traceContext) {
        // Each step returns early, so tracestate is only written after traceparent has been
        // written. A context with a traceparent and a null tracestate adds one header; a null
        // traceparent adds none.
        if(null == paramValues[0]) {
            return;
        }

        Object httpRequest = paramValues[0];
        String traceparent = traceContext.getTraceparent();
        if(null == traceparent) {
            return;
        }
        nettyV4HttpRequestReflector.addTraceparentHeader(httpRequest, traceparent);

        String tracestate = traceContext.getTracestate();
        if(null == tracestate) {
            return;
        }
        nettyV4HttpRequestReflector.addTracestateHeader(httpRequest, tracestate);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(
            Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException,
            Object returnedValue, ICurrentTransactionContext context,
            ICurrentRequestContext cr, IRequestDataStore r,
            CurrentExitCall sce, boolean isDBCall,
            int timeTaken, IErrorObject errorObject, ADLevel level) {

        // The parent builds the snapshot first; the async property is then added using the same
        // transaction context.
        final SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName,
                paramValues, thrownException, returnedValue, context, cr, r, sce, isDBCall, timeTaken, errorObject, level);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    @Override
    protected boolean isAsync(){
        // Tells the parent correlation logic that this exit completes asynchronously, with its end
        // handled elsewhere.
        return true;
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

    /********** OpenTelemetry specific code **********/
    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        // return true if OpenTelemetry is supported for this framework.
        return true;
    }

    /**
     * A null argument array is logged and yields null; otherwise the first argument, the outgoing
     * request, is returned.
     */
    protected Object getRequestObject(Object[] paramValues) {
        if (paramValues == null) {
            logger.debug("Error in extracting request object from crc passed to NettyV4ExitInterceptor. Was the interceptor applied correctly?");
            return null;
        }

        return paramValues[0];
    }

    // provide current AppDynamics propagator
    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        Object requestObject = getRequestObject(paramValues);
        // The propagator wraps the request object, which is null when getRequestObject found no
        // arguments.
        return new NettyDefaultFullHttpRequestPropagator(requestObject);
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        // The result is an empty list when the exit call is not an HTTPCurrentExitCall, including
        // when it is null, because instanceof is then false.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", httpCurrentExitCall.getUrl()));
        }
        return attributes;
    }

    @Override
    protected String provideCorrelationHeader() {
        // Uses the current transaction from txMonitor rather than a passed-in context, but
        // otherwise builds the header the same way as propagateTransactionContext.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(nettyV4ADDRegInfo);
        List<ComponentLink> asyncCR = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        return txCorrelator.getCorrelationHeader(context, asyncCR);
    }
}
