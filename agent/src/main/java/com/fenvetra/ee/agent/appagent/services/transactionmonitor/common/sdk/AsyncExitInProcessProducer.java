/*
 * Producer-side interceptor for SDK asynchronous exit calls. The superclass asks
 * setupCorrelationOnMethodBegin and setupCorrelationOnMethodEnd where to correlate, and asks
 * extractPayload for the async object. Each of the three looks up the SDK plugin for the
 * transformation id through SDKDispatchUtil and defers to it when it is an AAsyncExitStart. The
 * two setup hooks return opposite answers for the same plugin, so for a given plugin exactly one
 * of them returns true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.template.async.AAsyncExitStart;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncExitInProcessProducer extends ActivityInProcessProducerInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.AsyncExitInProcessProducer");
    /**
     * Ordinal of the registry enum constant, like the consumer's ID, so it shifts if that enum is
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncExitInProcessProducer.ordinal();
    private static final String NAME = "com.fenvetra.AsyncExitInProcessProducer";
    private static final String DESC = "instrumentation.sdk.AsyncExitInProcessProducer";

    private final SDKDispatchUtil dispatchUtil;

    @Inject
    public AsyncExitInProcessProducer(Lazy<TransactionMonitoringService> transactionMonitoringService, SDKDispatchUtil sdkDispatchUtil) {
        super(transactionMonitoringService);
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

    // Correlate on method begin only when the plugin does not need the async object from method end
    @Override
    protected boolean setupCorrelationOnMethodBegin(int transformationId) {
        ASDKPlugin sdkPlugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        // Null or non-start plugins return false here and true from setupCorrelationOnMethodEnd,
        // so their correlation is moved to method end.
        if(!(sdkPlugin instanceof AAsyncExitStart)) {
            logger.warn("plugin is not an AAsyncExitStart, will correlate in process on method end");
            return false;
        } else {
            AAsyncExitStart impl = (AAsyncExitStart) sdkPlugin;
            // Example: a plugin whose getAsyncObjectOnEnd() is true yields false here and true
            // from the end hook; a plugin returning false yields true here and false there.
            return !impl.getAsyncObjectOnEnd();
        }
    }

    @Override
    protected boolean setupCorrelationOnMethodEnd(int transformationId) {
        ASDKPlugin sdkPlugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        // Mirror of the begin hook's fallback, so an unrecognised plugin still gets exactly one
        // correlation point.
        if(!(sdkPlugin instanceof AAsyncExitStart)) {
            logger.warn("plugin is not an AAsyncExitStart, will correlate in process on method end");
            return true;
        } else {
            AAsyncExitStart impl = (AAsyncExitStart) sdkPlugin;
            return impl.getAsyncObjectOnEnd();
        }
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName,
                                    Object[] parameterValues, Object returnValue, int transformationId) {
        ASDKPlugin sdkPlugin = dispatchUtil.getSDKPluginByTransformationId(transformationId);
        if(!(sdkPlugin instanceof AAsyncExitStart)) {
            logger.warn("plugin is not an AAsyncExitStart, Exit call ART will not be accurate");
            return null;
        } else {
            AAsyncExitStart impl = (AAsyncExitStart) sdkPlugin;
            // The invoked object, parameters and return value are all passed through unchanged, so
            // the plugin alone decides which of them supplies the async object.
            return impl.getAsyncObject(invokedObject, parameterValues, returnValue);
        }
    }
}
