/*
 * Tracked-method interceptor for the producing side of in-process correlation. On method begin,
 * and on method end when enabled, it passes the call details to setUpInProcessCorrelationInfo,
 * with isMethodEnd telling the two apart. Any Throwable from that hook is logged and swallowed so
 * the instrumented method carries on. By default correlation runs on begin only, with no custom
 * activity context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public abstract class AInProcessProducerInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.AInProcessProducerInterceptor"); //$NON-NLS-1$

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The transformationId is passed to each hook as its signatureId, so subclasses can decide
        // per instrumented signature.
        if (setupCorrelationOnMethodBegin(transformationId)) {
            try {
                // At begin there is no thrown exception or return value yet, so both are passed as
                // null and isMethodEnd as false.
                setUpInProcessCorrelationInfo(getCustomActivityContext(transformationId), invokedObject, className, methodName, paramValues, null, null, false, transformationId);
            } catch (Throwable e) {
                logger.error("Error setting up in process correlation info", e);
            }
        }
        // No per-call state is kept; the end path works only from its own arguments.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (setupCorrelationOnMethodEnd(transformationId)) {
            try {
                // At end the real exception and return value are forwarded, with isMethodEnd true.
                setUpInProcessCorrelationInfo(getCustomActivityContext(transformationId), invokedObject, className, methodName, paramValues, thrownException, returnValue, true, transformationId);
            } catch (Throwable e) {
                logger.error("Error setting up in process correlation info", e);
            }
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Asked with signature id 0, so a subclass that decides per signature answers here for id
        // 0; with the default, this returns false.
        return setupCorrelationOnMethodEnd(0);
    }
    
    protected abstract Object extractPayload(CustomActivityContext cac, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int signatureId);
    
    protected abstract boolean setUpInProcessCorrelationInfo(CustomActivityContext cac, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, boolean isMethodEnd, int signatureId) throws ReflectionException;
    
    protected CustomActivityContext getCustomActivityContext(int signatureId) {
        // Default null; subclasses override this to supply a context for the given signature.
        return null;
    }
    
    protected boolean setupCorrelationOnMethodBegin(int signatureId) {
    	return true;
    }
    
    protected boolean setupCorrelationOnMethodEnd(int signatureId) {
    	return false;
    }
}
