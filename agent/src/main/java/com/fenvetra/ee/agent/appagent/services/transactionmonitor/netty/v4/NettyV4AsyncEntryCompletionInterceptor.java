/*
 * Gates the shared asynchronous HTTP completion handling for Netty 4 entries. onMethodBeginTracked
 * first checks that Netty tracking is enabled and that the intercepted call matches the
 * instrumentation point's validator config, and only then hands off to the superclass. The
 * superclass calls back into getPayload, which turns the intercepted ChannelHandlerContext into
 * its channel, and getHttpResponseObject, which takes the response from the first argument. The
 * payload map, transaction util, response reflector and thread-local manager go straight to the
 * superclass; this class keeps only what its own gating and channel lookup use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4AsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
	private static final String INTERCEPTOR = "NettyV4AsyncEntryCompletionInterceptor";
    /**
     * Evaluates to "com.fenvetra.NettyV4AsyncEntryCompletionInterceptor"; the logger name below
     * appends this whole value after "com.fenvetra.tm.netty.v4.".
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * The value comes from the constant's position in the registry enum, so inserting or
     * reordering constants ahead of it changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4AsyncEntryCompletionInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final NettyV4Utils nettyV4Utils;
    private final NettyConfiguration nettyConfiguration;
    private final TransactionMonitor transactionMonitor;

    @Inject
    public NettyV4AsyncEntryCompletionInterceptor(
        AsyncPayloadContextMap asyncPayloadContextMap,
        AsyncTransactionUtil asyncTransactionUtil,
        NettyV4HttpResponseReflector nettyV4HttpResponseReflector,
        NettyV4Utils nettyV4Utils,
        ATEPConstructorArgs args,
        NettyConfiguration nettyConfiguration,
        ThreadLocalManager threadLocalManager
    ) {
        super(asyncPayloadContextMap, asyncTransactionUtil, nettyV4HttpResponseReflector, threadLocalManager);
        this.nettyV4Utils = nettyV4Utils;
        this.nettyConfiguration = nettyConfiguration;
        // Only the transaction monitor is kept from the shared args; it supplies the BCI engine
        // used to resolve rule contexts in onMethodBeginTracked.
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int instrumentationPointId) {
        // Returning null skips the superclass entirely, so nothing is tracked for this call.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }

        // The rule context is resolved per instrumentation point as the Netty-specific type; its
        // validator config decides which calls this point accepts.
        NettyRuleContext context = CustomActivityUtil.getRuleContext(transactionMonitor.getBciEngine(), instrumentationPointId, NettyRuleContext.class);
        ValidatorConfig validatorConfig = context.getValidatorConfig();
        if (!this.nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, params, null, null)) {
            logger.trace("Returning as entry does not match validator config");
            return null;
        }

        // Only calls that passed both checks above reach the shared completion logic.
        return super.onMethodBeginTracked(invokedObject, className, methodName, params, instrumentationPointId);
    }

    @Override
    protected Object getPayload(Object object, Object[] params) {
        // A null handler context has no channel to read, so null is returned as the payload
        // without calling into the utils.
        if (object == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        // The utils read the channel from the handler context and receive this class's logger for
        // any messages the lookup writes.
        return this.nettyV4Utils.getChannelFromCtx(logger, object);
    }

    @Override
    protected Object getHttpResponseObject(Object object, Object[] params) {
        // HttpResponse
        if (params[0] == null) {
            logger.debug("HttpResponse object is null.");
        }
        return params[0];
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

}
