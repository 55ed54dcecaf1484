/*
 * Starts the thread pool tracking shared by the three thread pool interceptors. It registers the
 * intercepted pool and reports the requestor that is about to be dispatched onto a thread. On
 * method entry it resolves the handler for the transformation id, calls registerThreadPool, asks
 * the handler for the requestor and passes it to requestDispatchOnThread. The before- and
 * after-execute interceptors depend on this registration when they call
 * getRegisteredThreadPoolResource. Any null stops the chain silently, and the returned resource
 * becomes end-hook state that onMethodEndTracked ignores.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.AThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An interceptor for the execute method of a thread pool.
 * It registers the thread pool and reports the requestor being dispatched onto a thread. 
 */
@Singleton public class ThreadPoolExecuteInterceptor extends AThreadPoolInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.ThreadPoolExecuteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ThreadPoolExecuteInterceptor";
    private static final String DESCRIPTION = "entry.resource.ThreadPoolExecuteInterceptor";        
     
    @Inject public ThreadPoolExecuteInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AThreadPoolResource threadPoolResource = null;
        AThreadPoolInterceptorHandler handler = getThreadPoolInterceptorHandler(transformationId);
        if (handler != null) {
            // Registers rather than looks up; a null result skips reporting the requestor.
            threadPoolResource = handler.registerThreadPool(invokedObject, className, methodName, paramValues, resourceMetricHome);
            if (threadPoolResource != null) {
                Object requestor = handler.getRequestorForExecute(invokedObject, paramValues);
                if (requestor != null) {
                    threadPoolResource.requestDispatchOnThread(requestor);
                }
            }
        }
        // Either the registered resource or null, handed back as the state for onMethodEndTracked.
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
