/*
 * A fast-tracked interceptor around Struts result execution that tries to flag a result as in
 * progress on method entry and clear the flag on exit. onMethodBeginTracked returns this as state
 * only when setResultInProgress reports true, and null otherwise. onMethodEndTracked clears the
 * flag only for a non-null state, which keeps begin and end paired.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

public class StrutsResultInterceptor extends AFastTrackedMethodInterceptor {

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if(setResultInProgress(true)) {
            return this;
        }
        else {
            return null;
        }
    }

    /**
     * Marks whether a struts result method invocation is in progress.
     * This implementation always returns false.
     */
    private boolean setResultInProgress(boolean value) {
        return false;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if(state != null) {
            setResultInProgress(false);
        }
    }

    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.Struts2ResultInterceptor.ordinal();
    }

    @Override
    public String getName() {
        return "com.fenvetra.StrutsResultInterceptor";
    }

    public String getDescription() {
        return "entry.struts.Result";
    }
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
