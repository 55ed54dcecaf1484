/*
 * Records that an object-pool lease has completed when an instrumented method runs, by passing a
 * resource object and a request token to the pool's ObjectPoolResource. Both hooks look up the
 * handler for the transformation id. The handler's leaseCompletedOnMethodBegin flag picks which
 * hook acts: entry, with no return value, or exit, with the method's return value. The shared
 * recording step needs a pool that the handler already knows and needs both extracted values to be
 * non-null.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ObjectPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectPoolLeaseCompletedInterceptor extends AObjectPoolInterceptor {

    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * the value this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ObjectPoolLeaseCompletedInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ObjectPoolLeaseCompletedInterceptor";
    private static final String DESCRIPTION = "entry.resource.ObjectPoolLeaseCompletedInterceptor";


    @Inject
    public ObjectPoolLeaseCompletedInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    /**
     * Returns null as the per-call state, and the end hook never reads its state argument. If no
     * handler is found for the id, both hooks do nothing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        if (objectPoolInterceptorHandler != null && objectPoolInterceptorHandler.leaseCompletedOnMethodBegin())  {
            requestForResourceCompleted(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, null);
        }
        return null;
    }


    /**
     * Acts only when the handler chose exit-time recording. thrownException is not consulted, so a
     * method that throws is handled like one that returns, with whatever returnValue is passed.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        if (objectPoolInterceptorHandler != null && !objectPoolInterceptorHandler.leaseCompletedOnMethodBegin())  {
            requestForResourceCompleted(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, returnValue);
        }
    }

    private void requestForResourceCompleted(AObjectPoolInterceptorHandler objectPoolInterceptorHandler, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue) {
        // Looks the pool up through getRegisteredObjectPoolResource, not registerObjectPool as the
        // lease interceptor does. A null result skips recording without reading the token or
        // resource.
        ObjectPoolResource objectPoolResource = objectPoolInterceptorHandler.getRegisteredObjectPoolResource(invokedObject,className,methodName,paramValues);
        if (objectPoolResource != null) {
            Object requestToken = objectPoolInterceptorHandler.getTokenForRequestCompleted(invokedObject, paramValues, returnValue);
            Object resourceObject = objectPoolInterceptorHandler.getResourceOnRequestCompleted(invokedObject, paramValues, returnValue);
            // Both values are required. When called from the begin hook, returnValue is null, so
            // the handler has to derive both from the target object and the arguments.
            if (resourceObject != null && requestToken != null) {
                objectPoolResource.requestCompleted(resourceObject, requestToken);
            }
        }
    }

    /**
     * Returning true here and below lets the exit-time path run and receive the returned object.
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
