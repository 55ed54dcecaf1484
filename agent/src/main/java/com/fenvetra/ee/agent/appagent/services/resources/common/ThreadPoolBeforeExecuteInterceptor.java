/*
 * Tells the thread pool resource tracked for the intercepted object that a requestor has been
 * dispatched. On method entry it resolves the handler for the transformation id and looks up the
 * already registered pool resource. It then asks the handler for the dispatched requestor and
 * passes it to requestDispatched. Any null along that chain ends the work silently. Unlike the
 * execute and after-execute interceptors, it always returns null, so the end hook, which does
 * nothing, receives no state.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An interceptor for the before-execute hook of a thread pool.
 * It determines the dispatched requestor and reports it to the registered thread pool resource. 
 */
@Singleton public class ThreadPoolBeforeExecuteInterceptor extends AThreadPoolInterceptor {

    /**
     * Ordinal of the registry enum constant, so the id follows that enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ThreadPoolBeforeExecuteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ThreadPoolBeforeExecuteInterceptor";
    private static final String DESCRIPTION = "entry.resource.ThreadPoolBeforeExecuteInterceptor";        
     
    @Inject public ThreadPoolBeforeExecuteInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AThreadPoolResource threadPoolResource = null;
        AThreadPoolInterceptorHandler handler = getThreadPoolInterceptorHandler(transformationId);
        if (handler != null) {
            // Lookup only, because pools become registered through ThreadPoolExecuteInterceptor;
            // an unregistered pool leaves this hook with nothing to report.
            threadPoolResource = handler.getRegisteredThreadPoolResource(invokedObject, className, methodName, paramValues, resourceMetricHome);
            if (threadPoolResource != null) {
                Object requestor = handler.getDispatchedRequestorForBeforeExecute(invokedObject, paramValues);
                if (requestor != null) {
                    threadPoolResource.requestDispatched(requestor);
                }
            }
        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
