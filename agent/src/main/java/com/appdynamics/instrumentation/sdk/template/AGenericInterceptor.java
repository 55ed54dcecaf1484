package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;

/**
 * A plugin that runs its own code around the instrumented methods: what onMethodBegin returns is
 * handed to onMethodEnd of the same call.
 */
public abstract class AGenericInterceptor extends ASDKPlugin {

    /**
     * Whatever this returns comes back as the state argument of onMethodEnd for the same call.
     */
    public abstract Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues);

    public abstract void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                                     Object[] paramValues, Throwable thrownException, Object returnValue);
}
