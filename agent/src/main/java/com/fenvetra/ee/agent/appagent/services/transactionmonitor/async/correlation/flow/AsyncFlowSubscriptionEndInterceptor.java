/*
 * Extends AsyncTaskExecutionInterceptor by clearing the pairing from the shared
 * AsyncFlowSubscriptionTable, in both directions, once a future task has been checked out for a
 * fulcrum. After that, a cancellation of the same subscription finds neither a subscriber nor a
 * subscriber registration, so the cancellation interceptor returns null for it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.LazyTransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentOriginInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Associates an execution segment with the subscriber it runs on. Once the future
 * task of the subscriber has been checked out, the subscriber's registration in the
 * subscription table is removed.
 */
@Singleton
public class AsyncFlowSubscriptionEndInterceptor extends
		AsyncTaskExecutionInterceptor {

	public final static String NAME = "com.fenvetra.AsyncFlowSubscriptionEndInterceptor";
	public final static String DESC = "async.handoff.AsyncFlowSubscriptionEndTracker";
	private final static int ID = FastInterceptorClassRegistry.Id.AsyncFlowSubscriptionEndInterceptor.ordinal();
	private final AsyncFlowSubscriptionTable subscriptionTable;

	@Inject
	public AsyncFlowSubscriptionEndInterceptor(SegmentManager segmentManager,
			TransactionMonitoringService service,
			AsyncFlowSubscriptionTable subscriptionTable) {
		// The service is wrapped in LazyTransactionMonitoringService here. The begin interceptor,
		// by contrast, calls getTransactionMonitorInstance() directly in its constructor.
		super(segmentManager, new LazyTransactionMonitoringService(service));
		this.subscriptionTable = subscriptionTable;
	}
	
	@Override
	protected SegmentOriginInfo retrieveFutureTask(Object fulcrum) {
		final SegmentOriginInfo result = segmentManager.checkOutFutureTask(fulcrum);
		// Delisting happens only when checkOutFutureTask returned a task. A null result leaves the
		// pairing in the table, so a later cancellation can still resolve it.
		if (result != null) {
			subscriptionTable.delistSubscriber(fulcrum);
		}
		return result;
	}
	
	@Override
	public int getInterceptorId() {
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
