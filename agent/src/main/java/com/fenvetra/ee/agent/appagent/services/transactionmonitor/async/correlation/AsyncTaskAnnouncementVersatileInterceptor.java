/*
 * Turns an intercepted call into the async task it announces and asks the shared
 * AsyncTaskAnnouncementAssistant whether that task may be tracked. The task is found by running
 * the fulcrum extractor from the transformation's rule context over the invoked object and its
 * parameters. A null rule context, null extractor or null extracted value each make the method
 * return null, the same result the assistant gives for a rejected task. The constructor hands the
 * segment manager, the service's transaction monitor and the assistant to the parent interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomObjectExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Announcement interceptor that extracts the async task with the fulcrum extractor of the
 * transformation's rule context.
 */
@Singleton
public class AsyncTaskAnnouncementVersatileInterceptor extends AAsyncTaskAnnouncementInterceptor
{
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskAnnouncementVersatileInterceptor");
    private static final String NAME = "com.fenvetra.AsyncTaskAnnouncementVersatileInterceptor";
    private static final String DESC = "async.handoff.AsyncTaskVersatileAnnouncementTracker";
    /**
     * This is the ordinal of the enum constant, so reordering the constants of
     * FastInterceptorClassRegistry.Id changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskAnnouncementVersatileInterceptor.ordinal();

    /**
     * Returns true because getIdentifyingObject passes paramValues to the extractor.
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnVal, int transformationId)
    {
        // Look up the rule context of this transformation.
        CustomActivityRuleContext context = getRuleContext(transformationId);
        // A missing context is logged rather than thrown. The new IllegalStateException gives the
        // log entry the calling stack, and the method then returns null.
        if (context == null)
        {
            logger.error("No rule context available for " + NAME, new IllegalStateException());
            return null;
        }
        CustomObjectExtractor extractor = context.getFulcrumExtractor();
        if (extractor == null)
        {
            logger.error("No fulcrum extractor available for " + NAME, new IllegalStateException());
            return null;
        }
        // The extractor receives the invoked object and the call's parameters; no return value is
        // available to it here.
        Object value = extractor.extractValue(invokedObject, "dummyClassName", "dummyMethodName", paramValues, null);
        if (value != null)
        {
            // The host is null, so the assistant's ForkJoinPool test never matches, because
            // isInstance(null) is false. A ForkJoinTask value is therefore accepted only through
            // its own annotation, its inherited run() definition, or the accept-all system
            // property.
            return announcementAssistant.certifiedFulcrum(value, null);
        }
        else
        {
            return null;
        }
    }

    @Inject
    public AsyncTaskAnnouncementVersatileInterceptor(
            SegmentManager segmentManager,
            TransactionMonitoringService service,
            AsyncTaskAnnouncementAssistant announcementAssistant)
    {
        // The parent receives the service's transaction monitor, fetched once at construction, not
        // the service itself.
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
