/*
 * Consumer-side interceptor for SDK asynchronous exit calls. The superclass runs the activity flow
 * and calls extractPayload. That method finds the SDK plugin registered for the transformation id
 * through SDKDispatchUtil and asks it for the async object that pairs this end with its start. The
 * transaction service and correlation repository go to the superclass, while the dispatch helper
 * is kept here for the plugin lookup.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitEnd;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncExitInProcessConsumer extends ActivityInProcessConsumerInterceptor{

    /**
     * The id is the enum constant's position, so reordering FastInterceptorClassRegistry.Id
     * changes the value this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncExitInProcessConsumer.ordinal();
    private static final String NAME = "com.fenvetra.AsyncExitInProcessConsumer";
    private static final String DESC = "instrumentation.sdk.AsyncExitInProcessConsumer";

    private final SDKDispatchUtil dispatchUtil;

    /**
     * TransactionMonitoringService arrives as a Lazy, so it is resolved only when get() is first
     * called on it rather than when this interceptor is built.
     */
    @Inject
    public AsyncExitInProcessConsumer(Lazy<TransactionMonitoringService> transactionMonitoringService, AsyncCorrelationADDRepository asyncCorrelationADDRepository, SDKDispatchUtil sdkDispatchUtil) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.dispatchUtil = sdkDispatchUtil;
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
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName,
                                    Object[] params, int transformationId) {
        ASDKPlugin sdkPlugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        // A null plugin also fails instanceof, so an unregistered transformation id takes this
        // branch as well and yields a null payload.
        if(!(sdkPlugin instanceof AAsyncExitEnd)) {
            logger.warn("plugin is not an AAsyncExitEnd, Exit call ART will not be accurate");
            return null;
        } else {
            AAsyncExitEnd impl = (AAsyncExitEnd) sdkPlugin;
            // the consumer side has no return value to offer the plugin
            return impl.getAsyncObject(invokedObject, params, null);
        }
    }
}
