/*
 * Tracks an outgoing HTTP request sent over a Netty 4 channel as an asynchronous exit call, and
 * supplies the pieces the correlation base class asks for. The request message arrives as the
 * first call parameter and is unwrapped by reflection into its Netty request. The channel is
 * reached from the invoked object, and together the two give the host, port and URI. On the way
 * out, the hooks write a correlation header into that same Netty request, plus traceparent and
 * tracestate headers when they are present. The async exit registration info is read once at
 * construction and reused by both the begin hook and context propagation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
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

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR = "WSO2HttpExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.wso2.WSO2HttpExitInterceptor");
    private static final String NAME = "com.fenvetra.WSO2HttpExitInterceptor";
    private static final String DESC = "exit.wso2.http.WSO2HttpExitInterceptor";
    /**
     * The ordinal of this interceptor's entry in the fast interceptor registry, computed once at
     * class load and reported by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpExitInterceptor.ordinal();
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    private final ADDRegistrationInfo wso2AddRegInfo;
    private final NettyV4Version nettyV4Version;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4Utils nettyV4Utils;
    private final TxCorrelator txCorrelator;
    private final WSO2HttpReflectorUtils wso2HttpReflectorUtils;


    @Inject
    public WSO2HttpExitInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar asyncExitADDRegistrar, TxCorrelator txCorrelator, SensitiveDataScrubber sensitiveDataScrubber, NettyV4Version nettyV4Version, NettyV4Utils nettyV4Utils, NettyV4HttpRequestReflector nettyV4HttpRequestReflector, WSO2HttpReflectorUtils wso2HttpReflectorUtils) {
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        // Read once here, so every later ID lookup in this class registers or queues this same
        // info object.
        wso2AddRegInfo = asyncExitADDRegInfoRegistry.getWso2AddRegInfo();
        this.nettyV4Version = nettyV4Version;
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.txCorrelator = txCorrelator;
        this.wso2HttpReflectorUtils = wso2HttpReflectorUtils;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Identification runs lazily on the first tracked call, and later calls skip it once the
        // version is known.
        if (!nettyV4Version.isNettyVersionIdentified()){
            nettyV4Version.identifyNettyVersion();
        }
        // The ID may be null here, and it is handed with txMonitor to the next step, which deals
        // with the async exit info before the base class starts tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(wso2AddRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // paramValues must hold at least one element, the request message, and getRequestObject
        // yields null when reflection cannot unwrap its Netty request.
        Object request = wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger);
        // Each null case returns null host info instead of throwing, so the base class gets no
        // host details for this call.
        if (request == null){
            logger.debug("Unable to get http host info as request object is null");
            return null;
        }
        Object channel = wso2HttpReflectorUtils.getChannelObject(invokedObject);
        if (channel == null){
            logger.debug("Unable to get http host info as channel is null");
            return null;
        }
        // The SSL flag comes from the channel and the URI from the Netty request. For example, a
        // secure channel and URI /orders?id=7 give an HttpHost built with isSsl true and that URI.
        boolean isSsl = nettyV4Utils.isSecure(channel, logger);
        String uri = nettyV4HttpRequestReflector.getURI(request);
        return nettyV4HttpRequestReflector.createHttpHost(isSsl, channel, uri);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // The ID is looked up again rather than carried over from the begin hook. It is folded
        // into the caller chain that the correlation header encodes.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(wso2AddRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        // The header is built before the request is checked, so a missing request only skips the
        // write and is logged at debug level.
        String correlationHeader = txCorrelator.getCorrelationHeader(context, chain);
        Object request = wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger);
        if (request != null) {
            nettyV4HttpRequestReflector.addCorrelationHeader(request, correlationHeader);
        }else{
            logger.debug("Unable to add correlation header because request object is null");
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        Object request = wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger);
        String traceparentHeader = traceContext.getTraceparent();
        // tracestate is written only after a traceparent has been written, so with no traceparent
        // neither header is added.
        if (traceparentHeader == null) {
            return;
        }
        nettyV4HttpRequestReflector.addTraceparentHeader(request, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader ==  null) {
            return;
        }
        nettyV4HttpRequestReflector.addTracestateHeader(request, tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        // The base snapshot is built first and then tagged with the async exit property drawn from
        // txMonitor and the transaction context.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);

    }

    @Override
    protected boolean isAsync() {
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
}
