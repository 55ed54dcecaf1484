package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * A plugin that collects data from calls of the instrumented methods (at method end) into the
 * running transaction's snapshot and/or analytics data.
 */
public abstract class ADataCollector extends ASDKPlugin {

    /**
     * Runs at method end, so it sees the exception thrown or the value returned by the call.
     */
    public abstract void storeData(Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, ISDKDataContext dataContext)
            throws ReflectorException;

    /**
     * By default values go to the snapshot only; override both to send them elsewhere.
     */
    public boolean addToSnapshot() {
        return true;
    }

    public boolean addToAnalytics() {
        return false;
    }
}
