/*
 * Ends a Netty 4 asynchronous HTTP exit call. When the instrumented method starts,
 * onMethodBeginTracked checks the Netty configuration and the rule's validator config, then hands
 * off to the parent end-interceptor. The parent calls the hooks here. getPayload takes the channel
 * from the context in the first argument. createCurrentExitCall looks up the async correlation
 * info stored for that channel and rebuilds an HTTP exit call from its HTTPHost. Snapshot details
 * are the scrubbed display URL. That correlation info must already be stored for the channel when
 * this runs; otherwise no exit call is created and the end is not recorded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Netty V4 Exit End Interceptor
 */
@Singleton
public class NettyV4ExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "NettyV4ExitEndInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http.NettyV4ExitEndInterceptor";
    /**
     * The ordinal of the matching registry enum entry is returned by getInterceptorId, so
     * reordering that enum changes this interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.netty.v4.com.singularity.NettyV4ExitEndInterceptor");

    /**
     * Read once at construction from the registry's Netty entry; the same object is returned for
     * every transformation id.
     */
    private final  ADDRegistrationInfo nettyV4ADDRegistrationInfo;
    private final NettyConfiguration nettyConfiguration;
    private final NettyV4Utils nettyV4Utils;

    @Inject
    public NettyV4ExitEndInterceptor(AFTEPConstructorArgs constructorArgs, AsyncExitADDRegistrar exitADDRegistrar,
                                     AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,  NettyV4Utils nettyV4Utils,
                                     NettyConfiguration nettyConfiguration, SensitiveDataScrubber sensitiveDataScrubber) {
        super(constructorArgs, exitADDRegistrar, sensitiveDataScrubber);
        this.nettyV4ADDRegistrationInfo = asyncExitADDRegInfoRegistry.getNettyADDRegInfo();
        this.nettyConfiguration = nettyConfiguration;
        this.nettyV4Utils = nettyV4Utils;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Checked first, so a disabled configuration returns null without touching the rule
        // context or the parent.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            return null;
        }
        // skip exits that do not match the validator config
        NettyRuleContext ruleContext = CustomActivityUtil.getRuleContext(txMonitor.getBciEngine(), transformationId, NettyRuleContext.class);
        // The validator config comes from the NettyRuleContext registered for this call's
        // transformation id.
        ValidatorConfig validatorConfig = ruleContext.getValidatorConfig();
        // A call that fails the validator returns null here, so the parent's tracking never runs
        // for it.
        if(!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as exit does not match validator config");
            return null;
        }
            // Only calls that pass both the configuration check and the validator check reach the
            // parent's end-of-exit handling.
            return  super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // The transformation id is ignored; every instrumented method shares the one Netty
        // registration info.
        return nettyV4ADDRegistrationInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId){
        // paramValues[0] is read without a length check, so the instrumented method must take at
        // least one argument, the channel context.
        if (paramValues[0] != null) {
            // The channel is taken from the context passed as the first parameter.
            return nettyV4Utils.getChannelFromCtx(logger, paramValues[0]);
        } else {
            // A null payload makes createCurrentExitCall return null, so no exit call is ended for
            // this invocation.
            logger.debug("Payload is null.");
            return null;
        }
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast relies on the exit call being an HTTPCurrentExitCall; any other type throws
        // ClassCastException here.
        HTTPCurrentExitCall currentHTTPExitCall = (HTTPCurrentExitCall) currentExitCall;
        // The display URL is passed through the scrubber before it becomes snapshot detail text.
        return sensitiveDataScrubber.scrubURL(currentHTTPExitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    final AFastTransactionExitPointInterceptor interceptor,
                                                    final Object invokedObject, final String className,
                                                    final String methodName, final Object[] paramValues,
                                                    final int transformationId) {
        //Create an exit call based on the host stored in the async exit correlation info
        final Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // Without a channel there is no key to look up the correlation info, so creation stops
        // here.
        if (payload == null) {
            logger.debug("Failed to create CurrentExitCall as channel object is null.");
            return null;
        }
        // Correlation info is keyed by the channel object itself, so the lookup only succeeds for
        // the same channel instance that was stored.
        AsyncExitCorrelationInfo asyncExitCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if(null == asyncExitCorrelationInfo) {
            logger.debug("Failed to create exit call because async correlation info for channel " + payload + " is null");
            return null;
        }
        Object asyncCallHostContext = asyncExitCorrelationInfo.getContext();
        // The instanceof test also rejects a null context, covering both a missing host and a
        // context of another type.
        if(!(asyncCallHostContext instanceof HTTPHost)) {
            logger.debug("Failed to create currentExitCall as context from correlationInfo is not an instance of HTTPHost");
            return null;
        }
        // The rebuilt exit call reuses the stored host and correlation info rather than reading
        // anything from the current arguments.
        return AsyncExitPointUtil.generateHttpCurrentExitCall(this, (HTTPHost)asyncCallHostContext, asyncExitCorrelationInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall) {
        // The same resolver instance is returned regardless of the arguments or the exit call.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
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
