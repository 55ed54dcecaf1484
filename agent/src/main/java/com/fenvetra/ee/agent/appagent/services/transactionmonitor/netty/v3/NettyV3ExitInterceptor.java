/*
 * Tracks an outgoing HTTP call, made by writing a request to a Netty 3 Channel, as an exit from
 * the current business transaction. onMethodBeginTracked checks the Netty configuration and the
 * validator config of the rule context tied to the transformation id, then hands over to the
 * correlation parent class. Its flags ask for host resolution and correlation on method begin,
 * plus response time and error reporting. The overrides supply what the parent needs by reading
 * the written request from argument 0 and the Channel from the invoked object. On method end the
 * NETTY metadata key is cleared from the request data store.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV3ExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm..NettyV3ExitInterceptor");
    private static final String NAME = "NettyV3ExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV3ExitInterceptor.ordinal();
    private static final String DESC = "exit.NettyV3ExitInterceptor";
    private final NettyConfiguration nettyConfiguration;
    private final NettyV3HttpRequestReflector nettyRequestReflector;
    /**
     * One correlator per interceptor instance, used only to build the correlation header string
     * from the current transaction context.
     */
    private final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();
    private final NettyUtils nettyUtils;

    @Inject
    public NettyV3ExitInterceptor(NettyConfiguration configuration, NettyV3HttpRequestReflector nettyRequestReflector, NettyUtils nettyUtils, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        nettyConfiguration = configuration;
        this.nettyRequestReflector = nettyRequestReflector;
        this.nettyUtils = nettyUtils;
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
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Correlation runs on method begin, not end, so headers are added to the request before
     * Channel.write sends it.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * A null return skips the parent's exit tracking, so a disabled configuration or a request
     * failing the validator is not recorded as an exit call.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }
        NettyRuleContext context = CustomActivityUtil.getRuleContext(txMonitor, transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();
        if(!nettyUtils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)){
            logger.debug("Returning as entry does not match validator config");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Channel.write has a single Object argument, taken here as the HTTP request; the invoked
        // object is the Channel itself.
        Object httpRequest = paramValues[0];

        // A null request or Channel yields no host information instead of reaching the reflector.
        if (httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        }
        if(invokedObject == null) {
            logger.debug("Channel is null");
            return null;
        }

        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        // The request is treated as SSL when the current transaction's request data store holds
        // the NETTY metadata key; onMethodEndTracked removes that key after the call.
        boolean isSSL = ctc.getRequestDataStore().containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.NETTY);
        return nettyRequestReflector.getHostAndPortInfo(logger, invokedObject, httpRequest, isSSL);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
        Object httpRequest = paramValues[0];
        String header = txCorrelator.getCorrelationHeader(context);
        nettyRequestReflector.addCorrelationHeader(logger, httpRequest, header);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext) {
        Object httpRequest = paramValues[0];
        // A missing traceparent skips both headers, so a tracestate is only ever added together
        // with a traceparent.
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }
        nettyRequestReflector.addTraceparentHeader(logger, httpRequest, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }
        nettyRequestReflector.addTracestateHeader(logger, httpRequest, tracestateHeader);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The context is read before the parent's end handling runs. When there is no current
        // transaction, nothing is removed. Otherwise the NETTY key is cleared so it cannot mark a
        // later exit from the same transaction as SSL in getHostAndPortInfo.
        ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        if(ctc != null){
            ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.NETTY);
        }
    }
}
