/*
 * A method interceptor whose begin and end hooks do nothing. It only supplies its registry id, a
 * name and a description key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

public class ExitMarkerInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * Taken from the enum constant's ordinal, so the id changes if the registry's constants are
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ExitMarkerInterceptor.ordinal();

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The null returned here is the state object handed to the end hook, which ignores it.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        return;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.ExitMarkerInterceptor";
    }

    public String getDescription() {
        return "diag.uninstrumented.ExitMarkerInterceptor";
    }
}
