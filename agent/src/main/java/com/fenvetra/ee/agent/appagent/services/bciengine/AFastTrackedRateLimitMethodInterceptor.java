/*
 * Puts a rate-limit gate in front of the tracked begin and end hooks inherited from
 * AFastTrackedMethodInterceptor. At begin, the rate-limit manager is asked about the
 * transformation id. A limited call returns a private marker object instead of running the
 * subclass hook. That marker comes back as the state argument of the end hook, which then skips
 * the subclass end work. Subclasses supply the Impl hooks and a logger, and cannot override the
 * two gating methods because they are final.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

public abstract class AFastTrackedRateLimitMethodInterceptor extends AFastTrackedMethodInterceptor
{
    /** Special placeholder indicating that a transaction was rate-limited. */
    private static final Object RATE_LIMITED = new Object();

    protected final IRateLimitManager rateLimitManager;


    public AFastTrackedRateLimitMethodInterceptor(IRateLimitManager rateLimitManager)
    {

        this.rateLimitManager = rateLimitManager;
    }

    public final Object onMethodBeginTracked(Object invokedObject,
                                             String className,
                                             String methodName,
                                             Object[] paramValues,
                                             int transformationId)
    {
        // The decision is made once per call here; the end hook reads it back from the state
        // rather than asking the manager again, so the begin and end of one call are treated alike
        // even if the limit changes in between.
        if(rateLimitManager.isRateLimited(transformationId))
        {
            // Checking the level first avoids building the message string when tracing is off.
            if(getLogger().isTraceEnabled())
            {
                getLogger().trace(this.getName() + " is rate limited for " + transformationId + " on method begin. So skipping.");
            }

            return RATE_LIMITED;
        }

        return onMethodBeginTrackedImpl(invokedObject,
                className,
                methodName,
                paramValues,
                transformationId);
    }

    /**
     * Runs only when the transformation id is not rate limited; whatever it returns becomes the
     * state handed to onMethodEndTrackedImpl.
     */
    public abstract Object onMethodBeginTrackedImpl(Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId);

    public final void onMethodEndTracked(Object state,
                                         Object invokedObject,
                                         String className,
                                         String methodName,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         int transformationId)
    {
        // A null state is not the marker, so it still reaches onMethodEndTrackedImpl.
        if(state == RATE_LIMITED)
        {
            if(getLogger().isTraceEnabled())
            {
                getLogger().trace(this.getName() + " is rate limited for " + transformationId + " on method end. So skipping.");
            }

            return;
        }

        onMethodEndTrackedImpl(state,
                invokedObject,
                className,
                methodName,
                paramValues,
                thrownException,
                returnValue,
                transformationId);
    }

    public abstract void onMethodEndTrackedImpl(Object state,
                                                Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue,
                                                int transformationId);

    public abstract IADLogger getLogger();

    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }
}
