/*
 * Marks the current thread as seeking one call-activity while an intercepted method runs, using
 * the shared IbmBpmUserTaskThreadLocalHolder that is also handed to the entry interceptor through
 * its factory. On entry the seventh argument is taken as the call-activity id, stored in the
 * holder, and the detection flag is set. The id is returned, so it comes back as state to the exit
 * hook. On exit the flag and the id are cleared only when that state is the very same object as
 * the seventh argument. An entry that stored nothing therefore leaves the holder untouched at
 * exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskServiceMarkerInterceptor extends AFastTrackedMethodInterceptor {

    private static final String INTERCEPTOR =
            "IbmBpmUserTaskServiceMarkerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "ibmbpm.rest." + INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so it shifts if constants are reordered or inserted
     * before it in FastInterceptorClassRegistry.Id.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.IbmBpmUserTaskServiceMarkerInterceptor.ordinal();

    private static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm." + INTERCEPTOR);

    private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;

    @Inject
    public IbmBpmUserTaskServiceMarkerInterceptor(IbmBpmUserTaskThreadLocalHolder threadUtil) {
        ibmBpmUserTaskThreadLocalHolder = threadUtil;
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

    /**
     * The entry hook reads paramValues[6], so parameters must reach it for any marking to happen.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // store the call-activity id from the method args and mark that we are seeking that call-activity
        if ((paramValues != null) && ((paramValues.length >= 7) && (paramValues[6]) != null)) {
            logger.debug("Storing call-activity id.");
            String callActivityId = (String) paramValues[6];

            ibmBpmUserTaskThreadLocalHolder.setActivityId(callActivityId);
            this.markForActivityDetection();
            logger.debug("Marked for activity-id : " + callActivityId);

            // The returned id becomes the state argument of onMethodEndTracked and is used there
            // to match this exit to its entry.
            return callActivityId;
        }

        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // once the call-activity stored on entry is done, stop seeking it
        if ((paramValues != null) && ((paramValues.length >= 7) && (paramValues[6] != null))) {
            String callActivityId = (String) paramValues[6];

            // Identity, not equals: a null state (entry stored nothing) or a different object at
            // index 6 skips the clearing entirely.
            if (state == null || state != callActivityId) {
                return;
            }

            logger.debug("UnMarked for activity-id : " + callActivityId);
            // Clears the flag first, then the stored id, undoing the two entry steps.
            this.unMarkForActivityDetection();
            ibmBpmUserTaskThreadLocalHolder.clearActivity();
        }
    }

    private void markForActivityDetection() {
        ibmBpmUserTaskThreadLocalHolder.setMarkedForActivityDetection(true);
    }

    private void unMarkForActivityDetection() {
        ibmBpmUserTaskThreadLocalHolder.setMarkedForActivityDetection(false);
    }
}
