/*
 * Links a cloned message context back to the context it was cloned from. Entry does nothing. When
 * the intercepted method ends, the first argument is taken as the original and the return value as
 * the clone. The original is then stored on the clone as a property under
 * SynapseConstants.APPD_CLONED_CONTEXT_KEY, through MessageContext2Reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SynapseContextCloneInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * The position of this interceptor in the FastInterceptorClassRegistry Id enum, returned by
     * getInterceptorId, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SynapseContextCloneInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.SynapseContextCloneInterceptor";
    private static final String DESC = "entry.custom.SynapseContextCloneInterceptor";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseContextCloneInterceptor");

    @Inject
    public SynapseContextCloneInterceptor() {

    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // All the work happens at method end, because the clone only exists once the intercepted
        // method has returned.
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        // The clone arrives only as returnValue, which onMethodEndTracked reads, so the return
        // value has to be passed through.
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No state has to be carried from entry to end, so null is passed on as the state.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Only the first argument is checked for null; returnValue is used as the clone just as it
        // comes.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            Object originalContext = paramValues[0];
            Object clonedContext = returnValue;

            MessageContext2Reflector.setProperty(clonedContext, SynapseConstants.APPD_CLONED_CONTEXT_KEY, originalContext);
            if (logger.isDebugEnabled()) {
                logger.debug("Successfully added link to cloned message context.  Original context: "
                                + originalContext.hashCode()
                                        + " Cloned context: " + clonedContext.hashCode());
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
        return DESC;
    }

}
