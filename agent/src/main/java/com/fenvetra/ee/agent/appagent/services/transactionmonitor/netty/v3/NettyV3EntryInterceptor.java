/*
 * Marks the start of a business transaction when a Netty 3 upstream handler receives a message,
 * reusing the servlet entry flow of its parent class. onMethodBeginTracked first checks the Netty
 * configuration and the validator config of the rule context tied to the transformation id, and
 * only then hands over to the parent. The overridden hooks supply request data from the second
 * call argument, the MessageEvent. getPayLoad fills a cached NettyHttpMessagePayload from it, the
 * snapshot hook reads that payload's URI, and the correlation check asks the request reflector for
 * the correlation header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpMessagePayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV3EntryInterceptor extends ServletInterceptor {

    private static final String NAME = "com.fenvetra.NettyV3EntryInterceptor";
    private static final String DESC = "entry.NettyV3EntryInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV3EntryInterceptor.ordinal();

    private final TransactionMonitor transactionMonitor;
    /**
     * Argument count of messageReceived(ChannelHandlerContext, MessageEvent);
     * getMessageEventFromParams rejects any other count.
     */
    private final int noOfParams = 2;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV3HttpRequestReflector nettyRequestReflector;
    private final NettyUtils nettyUtils;

    @Inject
    public NettyV3EntryInterceptor(ATEPConstructorArgs args, NettyConfiguration configuration, NettyV3HttpRequestReflector nettyRequestReflector, NettyUtils nettyUtils){
        transactionMonitor = args.getTransactionMonitor();
        nettyConfiguration = configuration;
        this.nettyRequestReflector = nettyRequestReflector;
        this.nettyUtils = nettyUtils;
    }

    /**
     * Returning null skips the parent's tracking entirely, so a disabled configuration or a
     * payload failing the validator leaves this call untraced. The rule context is looked up by
     * transformationId, so each instrumented point carries its own validator config.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }
        NettyRuleContext context = CustomActivityUtil.getRuleContext(transactionMonitor, transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();
        if(!nettyUtils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)){
            logger.debug("Returning as entry does not match validator config");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
        return NAME;
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // This is the MessageEvent argument; a null or empty header from the reflector counts as
        // no correlation header.
        Object httpRequest = paramValues[1];
        String correlationHeader = nettyRequestReflector.getCorrelationHeader(logger, httpRequest);
        return !StringOperations.isEmpty(correlationHeader);
    }


    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast relies on the payload having come from initPayLoad here, which returns a
        // NettyHttpMessagePayload.
        NettyHttpMessagePayload nettyRequest = (NettyHttpMessagePayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.addToProperty("URI", nettyRequest.getUri());
    }
    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
                                         Object[] paramValues, boolean isServiceEndPoint, int transformationId) {
        // Order matters: afterInitPayLoad works on the payload only after init has filled it from
        // the MessageEvent.
        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        afterInitPayLoad(payload, btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint);
        return payload;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // This is a cached instance from the context rather than a new one per call. init refills
        // it with this call's MessageEvent, handler and class name, passing null as its last
        // argument.
        NettyHttpMessagePayload payload = (NettyHttpMessagePayload)btContext.getCachedPayloadInstance(NettyHttpMessagePayload.class);
        Object requestContext = paramValues[1];
        payload.init(requestContext, invokedObject, className, nettyRequestReflector, null);
        return payload;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // Returns the MessageEvent itself, not an unwrapped HTTP request, or null when the
        // arguments do not match the two-parameter signature.
        Object messageEvent = getMessageEventFromParams(paramValues);
        return messageEvent;
    }

    private Object getMessageEventFromParams(Object[] paramValues) {
        if (paramValues == null || paramValues.length != noOfParams) {
            // The guard keeps Arrays.toString from building a string when debug logging is off.
            if(logger.isDebugEnabled()) {
                logger.debug("paramValues does not match expected signature, paramValues=[" + Arrays.toString(paramValues) + "]");
            }
            return null;
        }
        Object messageEvent = paramValues[1];
        return messageEvent;
    }
}
