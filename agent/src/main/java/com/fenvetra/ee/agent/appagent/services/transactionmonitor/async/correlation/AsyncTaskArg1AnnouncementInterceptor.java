/*
 * Treats the first argument of an intercepted call as the announced async task and asks the shared
 * AsyncTaskAnnouncementAssistant whether it may be tracked, with the invoked object as the host.
 * The assistant returns the task when accepted and null when rejected. A null or empty parameter
 * array, or a null first argument, returns null without consulting the assistant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Announcement interceptor for methods that take the async task itself as their first parameter.
 */
@Singleton
public class AsyncTaskArg1AnnouncementInterceptor extends AAsyncTaskAnnouncementInterceptor
{
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskArg1AnnouncementInterceptor");
    private static final String NAME = "com.fenvetra.AsyncTaskArg1AnnouncementInterceptor";
    private static final String DESC = "async.handoff.AsyncTaskArg1AnnouncementTracker";
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskArg1AnnouncementInterceptor.ordinal();

    /**
     * Returns true because getIdentifyingObject takes the task from paramValues.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnVal, int transformationId)
    {
        if (paramValues != null && paramValues.length > 0)
        {
            Object object = paramValues[0];
            if (object != null)
            {
                // Passing invokedObject as the host lets the assistant's ForkJoin rule apply. For
                // a call such as pool.execute(task), where pool is a ForkJoinPool and task is a
                // ForkJoinTask whose own class lacks the annotation, the task is accepted only if
                // ForkJoinTask itself carries it, unless the accept-all property is set.
                return announcementAssistant.certifiedFulcrum(object, invokedObject);
            }
        }
        return null;
    }

    @Inject
    public AsyncTaskArg1AnnouncementInterceptor(
            SegmentManager segmentManager,
            TransactionMonitoringService service,
            AsyncTaskAnnouncementAssistant announcementAssistant)
    {
        super(segmentManager, service.getTransactionMonitorInstance(), announcementAssistant);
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
