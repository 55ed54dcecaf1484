/*
 * Starts an asynchronous HTTP exit when a Netty 4 handler context writes an outgoing request,
 * under the invokeWrite0 rule that NettyV4ExitRules limits to HttpRequest messages. At method end
 * it checks the Netty configuration, the rule's validator config and whether the current
 * transaction already has an exit call, and only then hands over to the base class. The payload is
 * the channel of the invoked context. The context is an HTTP host built from that channel, its SSL
 * state and the request URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    /**
     * Taken from the ordinal of the registry's enum constant, so reordering that enum changes this
     * interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitStartInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final NettyConfiguration nettyV4ExitConfiguration;
    private final NettyV4Utils nettyV4Utils;
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public NettyV4ExitStartInterceptor(ATEPConstructorArgs args, NettyConfiguration nettyV4ExitConfiguration, NettyV4Utils nettyV4Utils, NettyV4HttpRequestReflector nettyV4HttpRequestReflector,
                                       ThreadLocalManager threadLocalManager) {
        super(args);
        this.nettyV4ExitConfiguration = nettyV4ExitConfiguration;
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // A null context gives a null payload, since there is no channel to return.
        if (invokedObject == null) {
            logger.debug("Returning null as invokedObject is null.");
            return null;
        }
        // the invoked object is the channel handler context; the payload is its channel
        return nettyV4Utils.getChannelFromCtx(logger, invokedObject);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if (!nettyV4ExitConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return;
        }

        // Looks up the context that the rule for this transformationId registered, which holds the
        // validator built from the rule's class-match conditions.
        NettyRuleContext ruleContext = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = ruleContext.getValidatorConfig();
        // Only start the exit when the payload matches the validator config of the rule.
        if (!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName,
                paramValues, null, null)) {
            // do not start here.
            logger.trace("Returning as exit does not match validator config");
            return;
        }

        // Proceeds only inside a transaction that already has a current exit call, so this
        // interceptor does not start an exit on a write made outside one.
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();

        if (ctc == null || ctc.getCurrentExitCall() == null) {
            logger.trace("Returning as either ctc or current exit call is null.");
            return;
        }
        // The base class does the actual start, once every check above has passed.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // A null channel gives a null context, because the host cannot be built without it.
        Object channel = nettyV4HttpRequestReflector.getChannel(invokedObject);
        if (channel == null) {
            logger.debug("Unable to retrieve HttpHost info as channel is null.");
            return null;
        }

        // The SSL state of the channel is passed into createHttpHost together with the channel and
        // the URI.
        boolean isSsl = nettyV4Utils.isSecure(channel, logger);

        // the first parameter is the outgoing request
        String uri = nettyV4HttpRequestReflector.getURI(paramValues[0]);
        return nettyV4HttpRequestReflector.createHttpHost(isSsl, channel, uri);
    }

    /**
     * Returns true, asking for parameter values to be passed when the method begins as well.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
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
