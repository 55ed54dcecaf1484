package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * A plugin that collects data at a place inside the instrumented method (named by its rule's
 * mid-method information), with the local variables the rule asks for.
 */
public abstract class AMidDataCollector extends ASDKPlugin {

    /**
     * localVariables holds the local variables the rule asks for; lineNumber names the place
     * inside the method.
     */
    public abstract void storeData(Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Object[] localVariables, int lineNumber, ISDKDataContext dataContext)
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
