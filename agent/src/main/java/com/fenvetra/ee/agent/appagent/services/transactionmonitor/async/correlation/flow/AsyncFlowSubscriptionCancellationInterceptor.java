package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AAsyncTaskCancellationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor looks for the asynchronous cancellation of an asynchronous subscription. It looks up
 * the fulcrum associated with this subscription, which should be valid if the asynchronous publishing
 * was able to start off a request segment (the announce interceptor will have registered the subscription
 * against its subscriber, and this interceptor uses that registration to make the connection).
 */
@Singleton
public class AsyncFlowSubscriptionCancellationInterceptor extends AAsyncTaskCancellationInterceptor {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncFlowSubscriptionCancellationInterceptor");

	final private static String NAME = "com.fenvetra.AsyncFlowSubscriptionCancellationInterceptor";
	final private static String DESC = "async.handoff.AsyncFlowSubscriptionCancellationTracker";
	final static private int ID = FastInterceptorClassRegistry.Id.AsyncFlowSubscriptionCancellationInterceptor.ordinal();
	private final AsyncFlowSubscriptionTable subscriptionTable;
	
	@Inject
	public AsyncFlowSubscriptionCancellationInterceptor(SegmentManager segmentManager,
			AsyncFlowSubscriptionTable subscriptionTable) {
        super(segmentManager);
        this.subscriptionTable = subscriptionTable;
    }
	
	@Override
	protected Object getIdentifyingObject(Object invokedObject,
			Object[] paramValues, Object returnValue) {
		// the invoked object is the subscription being cancelled
		Object result = null;
	
		final Object subscription = invokedObject;
		
		// A null invoked object gives a null result, so no cancellation is linked.
		if (subscription != null) {
			// Delisting removes the entry in both directions, so a second cancel of the same
			// subscription finds nothing.
			final Object subscriber = subscriptionTable.delistSubscription(subscription);
			if (subscriber == null) {
				logger.traceParams("Subscription cancel for {}, NULL subscriber", new Object[]{subscription.getClass().getName()});
				// Fallback for when the invoked object was enrolled as a subscriber rather than as
				// a subscription; delisting it also clears its reverse entry.
				final Object trueSubscription = subscriptionTable.delistSubscriber(subscription);
				if (trueSubscription != null) {
					// the invoked object was registered as a subscriber,
					// so it is cancelled as one
					logger.traceParams("Using subscription object {} as a subscriber to cancel", new Object[]{subscription.getClass().getName()});
					// The invoked object itself becomes the identifying object, since as a
					// subscriber it is the fulcrum that was enrolled.
					result = subscription;
				}
			} else {
				logger.traceParams("Subscription cancel for {}, the subscriber is {}", 
						new Object[]{subscription.getClass().getName(), subscriber.getClass().getName()});
				result = subscriber;
			}
		}
		return result;
	}
	
	/**
	 * Parameters are not needed here because only the invoked object identifies the subscription.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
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
