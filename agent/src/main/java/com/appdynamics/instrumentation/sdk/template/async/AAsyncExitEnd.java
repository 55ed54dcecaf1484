package com.appdynamics.instrumentation.sdk.template.async;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;
import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * The end of an asynchronous exit call: the instrumented method sees the answer, and the async
 * object it returns (equal to the one AAsyncExitStart took) finds the exit call to end. The
 * object is taken at method begin, or at method end when getAsyncObjectOnEnd is true; then also
 * when the method threw only if getAsyncObjectOnExeption is true.
 */
public abstract class AAsyncExitEnd extends ASDKPlugin {

    /**
     * Must return an object equal to the one AAsyncExitStart took for the same request, or no exit
     * call is found to end.
     */
    public abstract Object getAsyncObject(Object invokedObject, Object[] paramValues, Object returnValue);

    /**
     * False: the async object is taken at method begin, from the invoked object or parameters.
     */
    public boolean getAsyncObjectOnEnd() {
        return false;
    }

    /**
     * Read only when getAsyncObjectOnEnd is true.
     */
    public boolean getAsyncObjectOnExeption() {
        return false;
    }

    public void addSnapshotData(Object invokedObject, String className, String methodName, Object[] paramValues,
                                Throwable thrownException, Object returnValue, ISDKUserContext context,
                                ISDKDataContext dataContext) throws ReflectorException {
    }
}
