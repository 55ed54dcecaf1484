/*
 * Reports an object being returned to a pool when an instrumented method runs. The handler found
 * for the transformation id chooses, through releaseOnMethodBegin, whether the return is recorded
 * at method entry or at exit. The shared returnResource step finds the pool resource that is
 * already registered and passes it the object the handler extracts. This class does not override
 * shouldCallOnMethodEnd or shouldPassReturnValueToOnMethodEnd, so whether the exit hook runs and
 * receives the return value comes from AObjectPoolInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.ObjectPoolResource;
import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ObjectPoolReleaseInterceptor extends AObjectPoolInterceptor {

    /**
     * Taken from the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ObjectPoolReleaseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ObjectPoolReleaseInterceptor";
    private static final String DESCRIPTION = "entry.resource.ObjectPoolReleaseInterceptor";


    @Inject
    public ObjectPoolReleaseInterceptor(ResourceMetricHome resourceMetricHome, IBCIEngineService bciEngine) {
        super(resourceMetricHome, bciEngine);
    }

    /**
     * Returns null as state. When releaseOnMethodBegin is true, the object is reported before the
     * pooled method body runs, with returnValue passed as null.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        if (objectPoolInterceptorHandler != null && objectPoolInterceptorHandler.releaseOnMethodBegin())  {
            returnResource(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, null);
        }
        return null;
    }


    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        AObjectPoolInterceptorHandler objectPoolInterceptorHandler = getObjectPoolInterceptorHandler(transformationId);
        // Acts only when the handler chose exit-time recording. thrownException is not checked.
        if (objectPoolInterceptorHandler != null && !objectPoolInterceptorHandler.releaseOnMethodBegin())  {
            returnResource(objectPoolInterceptorHandler,invokedObject, className, methodName, paramValues, returnValue);
        }
    }

    private void returnResource(AObjectPoolInterceptorHandler objectPoolInterceptorHandler, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue) {
        // A null result skips the release without asking the handler for the returned object.
        ObjectPoolResource objectPoolResource = objectPoolInterceptorHandler.getRegisteredObjectPoolResource(invokedObject,className,methodName,paramValues);
        if (objectPoolResource != null) {
            Object resourceObject = objectPoolInterceptorHandler.getReturnResourceOnRelease(invokedObject, paramValues, returnValue);
            // Nothing is reported when the handler yields no object for this call.
            if (resourceObject != null) {
                objectPoolResource.returnResource(resourceObject);
            }
        }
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
