/*
 * Records a lease request against an object pool when an instrumented method runs, by handing a
 * request token to the pool's ObjectPoolResource. The handler found by transformation id decides,
 * through leaseOnMethodBegin, whether this happens at method entry without a return value or at
 * method exit with it. Unlike the completion and release interceptors, it obtains the pool through
 * the handler's registerObjectPool.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ObjectPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectPoolLeaseInterceptor extends AObjectPoolInterceptor {

    /**
     * Ordinal of the enum constant, so its position in FastInterceptorClassRegistry.Id fixes this
     * id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ObjectPoolLeaseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ObjectPoolLeaseInterceptor";
    private static final String DESCRIPTION = "entry.resource.ObjectPoolLeaseInterceptor";


    @Inject
    public ObjectPoolLeaseInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    /**
     * Returns null as state. A missing handler for the transformation id makes both hooks do
     * nothing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        if (objectPoolInterceptorHandler != null && objectPoolInterceptorHandler.leaseOnMethodBegin())  {
            requestResourceOnObjectPool(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, null);
        }
        return null;
    }


    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        // Runs only when leaseOnMethodBegin is false, so for a given handler each call is recorded
        // by one hook, not both. The thrown exception is ignored.
        if (objectPoolInterceptorHandler != null && !objectPoolInterceptorHandler.leaseOnMethodBegin())  {
            requestResourceOnObjectPool(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, returnValue);
        }
    }

    private void requestResourceOnObjectPool(AObjectPoolInterceptorHandler objectPoolInterceptorHandler, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue) {
        // A null pool resource ends the step before the token is requested.
        ObjectPoolResource objectPoolResource = objectPoolInterceptorHandler.registerObjectPool(invokedObject,className,methodName,paramValues);
        if (objectPoolResource != null) {
            Object requestToken = objectPoolInterceptorHandler.getTokenForRequestResource(invokedObject, paramValues, returnValue);
            // Only the token is needed here. At entry, returnValue is null, so the handler must
            // build the token from the target object and the arguments.
            if (requestToken != null) {
                objectPoolResource.requestResourceOnObjectPool(requestToken);
            }
        }
    }

    /**
     * This and shouldPassReturnValueToOnMethodEnd return true so that the exit-time path runs and
     * sees the returned object.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }


    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
