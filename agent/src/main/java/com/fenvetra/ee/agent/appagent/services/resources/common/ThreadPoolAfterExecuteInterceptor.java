/*
 * Reports the end of a pooled task to the thread pool resource tracked for the intercepted object.
 * On method entry it resolves the handler for the transformation id and looks up the pool resource
 * that is already registered. It then asks the handler which resource the finished task gives back
 * and hands that resource to returnResource. Any null along that chain ends the work without
 * error. The entry hook's result becomes the state passed to onMethodEndTracked, which does
 * nothing with it.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An interceptor for the after-execute hook of a thread pool.
 * It returns the resource to the registered thread pool resource. Best understood in conjunction with {@link ThreadPoolExecuteInterceptor} and {@link ThreadPoolBeforeExecuteInterceptor}.
 */
@Singleton public class ThreadPoolAfterExecuteInterceptor extends AThreadPoolInterceptor {

    /**
     * Ordinal of the registry enum constant, so reordering that enum changes this interceptor's
     * id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ThreadPoolAfterExecuteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ThreadPoolAfterExecuteInterceptor";
    private static final String DESCRIPTION = "entry.resource.ThreadPoolAfterExecuteInterceptor";        
     
    @Inject public ThreadPoolAfterExecuteInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AThreadPoolResource threadPoolResource = null;
        AThreadPoolInterceptorHandler handler = getThreadPoolInterceptorHandler(transformationId);
        if (handler != null) {
            // Lookup only, because registration is done by ThreadPoolExecuteInterceptor through
            // registerThreadPool; a null here skips the return entirely.
            threadPoolResource = handler.getRegisteredThreadPoolResource(invokedObject, className, methodName, paramValues, resourceMetricHome);
            if (threadPoolResource != null) {
                Object resource = handler.getReturnResourceForAfterExecute(invokedObject, paramValues);
                if (resource != null) {
                    threadPoolResource.returnResource(resource);
                }
            }
        }
        return threadPoolResource;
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
