/*
 * Captures the request and response objects passed to an instrumented Coach user-task method and
 * keeps them in an injected holder while that call runs. On method begin, the first parameter
 * becomes the request. If it is a cross-site-scripting wrapper, it is unwrapped first through
 * reflection. A second parameter becomes the response, but only when the call has exactly two
 * parameters. On method end both holder entries are cleared, so the stored objects do not remain
 * after the call returns.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor is used to save request and response object for Coach
 * User Task. A request object of type CrossSiteScriptingRequestWrapper is
 * unwrapped to the request it holds. The second parameter, if present, is
 * saved as the response object.
 */
@Singleton
public class IbmBpmUserTaskCoachReqResHolderInterceptor extends AFastTrackedMethodInterceptor {
    
    /** Inteceptor ID Strings */
    private static final String INTERCEPTOR = "IbmBpmUserTaskCoachReqResHolderInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "ibmbpm.rest."+INTERCEPTOR;
    /**
     * Matched against getSimpleName, so a class with this simple name in any package is treated as
     * the wrapper.
     */
    private static final String COACH_REQUEST_WRAPPER_CLASS_NAME = "CrossSiteScriptingRequestWrapper";
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskCoachReqResHolderInterceptor.ordinal();

    /** Logger and instance variables */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ibmbpm." + INTERCEPTOR);
    /**
     * Injected holder that the begin hook fills and the end hook empties.
     */
    private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;

    @Inject
    public IbmBpmUserTaskCoachReqResHolderInterceptor(final IbmBpmUserTaskThreadLocalHolder threadUtil) {
        this.ibmBpmUserTaskThreadLocalHolder = threadUtil;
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
    
    private Object extractCoachRequestObject(Object requestObject) {
        // Expects a non-null argument, since getClass is called on it. A wrapper yields the value
        // of its field named request; any other object is returned as is.
        if(COACH_REQUEST_WRAPPER_CLASS_NAME.equals(requestObject.getClass().getSimpleName())) {
            return ReflectionUtility.getField(logger, requestObject, "request");
        }
        return requestObject;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className,
                    String methodName, Object[] paramValues, int transformationId) {
        if (paramValues != null && paramValues.length != 0) {
            ibmBpmUserTaskThreadLocalHolder.setCoachRequestObject(extractCoachRequestObject(paramValues[0]));
            // A response is stored only with exactly two parameters. With one, or with three or
            // more, only the request is stored and a debug message is logged.
            if (paramValues.length==2) {
                ibmBpmUserTaskThreadLocalHolder.setCoachResponseObject(paramValues[1]);
            } else {
                logger.debug("Error in retrieving response object from parameters.");
            }
        } else {
            logger.debug("Error in retrieving parameter values.");
        }
        // No per-call state is needed, so null is returned and onMethodEndTracked ignores its
        // state argument.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject,
                    String className, String methodName, Object[] paramValues,
                    Throwable thrownException, Object returnValue,
                    int transformationId) {
        // Both entries are cleared unconditionally, whether or not begin stored a response.
        ibmBpmUserTaskThreadLocalHolder.clearCoachRequestObject();
        ibmBpmUserTaskThreadLocalHolder.clearCoachResponseObject();
    }

    /**
     * Must stay true, because onMethodBeginTracked reads paramValues and stores nothing when they
     * are null or empty.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

}
