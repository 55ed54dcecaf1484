/*
 * Supplies the delegate-specific choices for the base async task announcement interceptor. The
 * invoked object identifies the task, the add name is always sdkHandoff, and the interceptor ID is
 * 0. The transaction context comes from the first argument when that argument is one; otherwise
 * the base class looks it up. The injector creates one shared instance from the segment manager,
 * the monitoring service's transaction monitor and the announcement assistant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class DelegateAsyncTaskAnnouncementInterceptor extends AAsyncTaskAnnouncementInterceptor
{
    private static final String NAME = "com.fenvetra.DelegateAsyncTaskAnnouncementInterceptor";
    private static final String DESC = "async.handoff.DelegateAsyncTaskAnnouncementInterceptor";
    private static final String ADD_NAME = "sdkHandoff";

    @Inject
    public DelegateAsyncTaskAnnouncementInterceptor(SegmentManager segmentManager, TransactionMonitoringService transactionMonitoringService,
                                                    AsyncTaskAnnouncementAssistant assistant)
    {
        super(segmentManager, transactionMonitoringService.getTransactionMonitorInstance(), assistant);
    }

    @Override
    protected Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue, int interceptorID)
    {
        // The same target object identifies the task for every interceptor ID; the arguments and
        // return value are ignored.
        return invokedObject;
    }

    @Override
    protected ICurrentTransactionContext getTransactionContext(Object invokedObject, Object[] paramValues, Object returnValue)
    {
        // Example: a call whose first argument is an ICurrentTransactionContext uses it directly;
        // with no arguments, or any other first argument, the base class lookup is used.
        if (paramValues != null &&
            paramValues.length > 0 &&
            paramValues[0] instanceof ICurrentTransactionContext)
        {
            return (ICurrentTransactionContext) paramValues[0];
        }
        else
        {
            return super.getTransactionContext(invokedObject, paramValues, returnValue);
        }
    }

    public int getInterceptorId() {
        return 0;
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

    @Override
    protected String getAddName(Object orig, String className, String methodName, Object[] paramValues, int interceptorId)
    {
        return ADD_NAME;
    }
}
