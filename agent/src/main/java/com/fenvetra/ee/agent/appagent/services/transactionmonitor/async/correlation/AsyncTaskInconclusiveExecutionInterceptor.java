/*
 * Runs the same begin and end flow as AsyncTaskExecutionInterceptor. The differences are that it
 * checks out a cloned task for the key instead of a future task, and that it reports its own name,
 * description and registry ID. Its constructor receives an already created
 * TransactionMonitoringService and wraps it so it fits the parent's Lazy parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.LazyTransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Variant of {@link AsyncTaskExecutionInterceptor} that checks out cloned tasks instead of future tasks.
 */

@Singleton
public class AsyncTaskInconclusiveExecutionInterceptor extends AsyncTaskExecutionInterceptor {

    public static final String NAME = "com.fenvetra.AsyncInconclusiveExecutionInterceptor";
    public static final String DESC = "async.handoff.AsyncTaskInconclusiveExecutionTracker";
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskInconclusiveExecutionInterceptor.ordinal();

    @Inject
    public AsyncTaskInconclusiveExecutionInterceptor(SegmentManager segmentManager,
            TransactionMonitoringService service) {

        // The wrapper hands out a service that already exists, so no lazy creation takes place for
        // this subclass.
        super(segmentManager, new LazyTransactionMonitoringService(service));
    }

    @Override
    protected SegmentOriginInfo retrieveFutureTask(Object fulcrum) {
        // Uses the protected segmentManager from the parent; a null result makes the parent skip
        // correlation for this run.
        return segmentManager.checkOutClonedTask(fulcrum);
    }

    @Override
    public int getInterceptorId() {
        // Overridden so that this subclass is registered under its own ordinal rather than the
        // parent's.
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
