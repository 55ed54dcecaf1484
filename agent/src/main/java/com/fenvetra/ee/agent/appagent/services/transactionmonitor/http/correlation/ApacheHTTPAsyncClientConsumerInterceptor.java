/*
 * Supplies the payload for an in-process consumer activity around an asynchronous Apache HTTP
 * client call. extractPayload takes the first argument of the intercepted method as the request.
 * When that argument's runtime class name contains "RequestWrapper", the method unwraps it by
 * calling getOriginal() through reflection. The other overrides only return fixed identity values,
 * and both constructor dependencies go straight to ActivityInProcessConsumerInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTPAsyncClientConsumerInterceptor extends ActivityInProcessConsumerInterceptor
{
    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientConsumerInterceptor";
    private static final String DESCRIPTION = "activity.consumer.ApacheHTTPAsyncClientConsumerInterceptor";
    /**
     * The id is the ordinal of the matching enum constant, so reordering the constants in
     * FastInterceptorClassRegistry.Id changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientConsumerInterceptor.ordinal();
    /**
     * This is matched as a substring of the fully qualified class name, so any class in any
     * package whose name contains it counts as a wrapper.
     */
    private static final String REQUEST_WRAPPER_KEYWORD = "RequestWrapper";
    /**
     * Getter chain text handed to ReflectionUtility: a single no-argument call to getOriginal on
     * the wrapper object.
     */
    private static final String REQUEST_FROM_WRAPPER_GETTER_CHAIN = "getOriginal()";

    @Inject
    public ApacheHTTPAsyncClientConsumerInterceptor(
            Lazy<TransactionMonitoringService> transactionMonitoringService,
            AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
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
        return DESCRIPTION;
    }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className,
                                    String methodName, Object[] paramValues, int transformationId) {
        // A null or empty argument array gives no payload rather than an
        // ArrayIndexOutOfBoundsException.
        if(paramValues == null || paramValues.length == 0)
            return null;

        // HttpRequest param
        Object httpRequest = paramValues[0];

        // A wrapped request is recognised by its class name and unwrapped by reflection,
        // so the original request is returned instead of the wrapper.

        if(httpRequest != null && httpRequest.getClass().getName().contains(REQUEST_WRAPPER_KEYWORD)){
            // ReflectionUtility decides what comes back here, including on failure, and this
            // method adds no fallback to the wrapper object itself.
            return ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, REQUEST_FROM_WRAPPER_GETTER_CHAIN);

        } else {
            // A null first argument also reaches this branch and is returned as null.
            return httpRequest;
        }

    }
}
