/*
 * Takes the first argument of an intercepted call as the async task being cancelled and returns it
 * as the identifying object for the parent cancellation interceptor. Unlike the announcement
 * interceptors, it consults no assistant and needs only the segment manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Cancellation interceptor for methods that take the rejected async task as their first parameter.
 */
@Singleton
public class AsyncTaskArg1CancellationInterceptor extends AAsyncTaskCancellationInterceptor
{
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AsyncTaskArg1CancellationInterceptor");
    private static final String NAME = "com.fenvetra.AsyncTaskArg1CancellationInterceptor";
    private static final String DESC = "async.handoff.AsyncTaskRejectionTracker";
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskArg1CancellationInterceptor.ordinal();

    @Inject
    public AsyncTaskArg1CancellationInterceptor(SegmentManager segmentManager)
    {
        // The segment manager is the only dependency passed to the parent.
        super(segmentManager);
    }

    @Override
    protected Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object r)
    {
        if (paramValues != null && paramValues.length > 0)
        {
            Object task = paramValues[0];
            // A non-Runnable or null argument is only logged at warn level and the value is still
            // returned. So a null first argument yields null, and any other object is passed on
            // unchanged.
            if (!(task instanceof Runnable))
            {
                logger.warn("Non-Runnable argument " + (task == null ? "NULL" : task.getClass().getName()));
            }
            return task;
        }
        // Null or empty paramValues yield null without a warning.
        return null;
    }

    /**
     * Returns true because getIdentifyingObject reads the task from paramValues.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
}
