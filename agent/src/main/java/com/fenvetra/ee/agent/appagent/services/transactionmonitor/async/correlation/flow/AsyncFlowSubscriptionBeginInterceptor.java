/*
 * Pairs a subscription with the subscriber that received it, so the cancellation and end
 * interceptors in this package can find one from the other through the shared
 * AsyncFlowSubscriptionTable. The subscriber is the invoked object passed through
 * announcementAssistant.certifiedFulcrum, and the subscription is the first argument. After a
 * successful announcement the pair is enrolled in the table. When the announcement is undone, the
 * async job for the same fulcrum is cancelled and the subscription is delisted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskAnnouncementAssistant;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registers the subscription passed as the first parameter against the subscriber
 * (the invoked object), so that a later asynchronous cancellation of the subscription
 * can be linked to the original subscriber.
 * See also AsyncFlowSubscriptionCancellationInterceptor.
 */
@Singleton
public class AsyncFlowSubscriptionBeginInterceptor extends AAsyncTaskAnnouncementInterceptor {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncFlowSubscriptionBeginInterceptor");
	private final static String NAME = "com.fenvetra.AsyncFlowSubscriptionBeginInterceptor";
	private final static String DESC = "async.handoff.AsyncFlowSubscriptionBeginTracker";
	/**
	 * ID is the ordinal of the enum constant, so it follows declaration order in
	 * FastInterceptorClassRegistry.Id. Inserting or moving a constant ahead of this one changes
	 * the value returned by getInterceptorId.
	 */
	private final static int ID = FastInterceptorClassRegistry.Id.AsyncFlowSubscriptionBeginInterceptor.ordinal();	
	private final AsyncFlowSubscriptionTable subscriptionTable;
	
	/**
	 * Returns true so that parameter values are requested for this interceptor, because
	 * getSubscriptionObject reads the subscription from them.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}
	
    public Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
    	// the invoked object is taken as the subscriber
    	Object result = invokedObject;
    	
        // A null invoked object gives a null fulcrum without calling the assistant.
        // unAnnounceFutureSegment then skips both the cancellation and the delisting.
        if (result != null) {
        	result = announcementAssistant.certifiedFulcrum(result, null);
        }
        return result;
    }
    
    protected Object getSubscriptionObject(Object[] paramValues, Object returnValue) {
    	Object result = null;
    	// A null array and an empty array both give null. For example, {} gives null and {sub,
    	// other} gives sub. Callers treat null as nothing to enroll or delist.
    	if (paramValues != null && paramValues.length > 0) {
    		result = paramValues[0];
    	}
    	return result;
    }
    
    @Inject
    public AsyncFlowSubscriptionBeginInterceptor(SegmentManager segmentManager,
    		TransactionMonitoringService service,
    		AsyncTaskAnnouncementAssistant assistant,
    		AsyncFlowSubscriptionTable subscriptionTable) {
    	super(segmentManager, service.getTransactionMonitorInstance(), assistant);
    	this.subscriptionTable = subscriptionTable;
    }
    
    @Override
    protected void onSuccessfulAnnouncement(Object fulcrum,
            Object[] paramValues, Object returnValue,
            String className, String methodName) {
    	// record the fact that this subscription is connected to an asynchronous
    	// activity with the given fulcrum
    	Object subscription = getSubscriptionObject(paramValues, returnValue);
    	// enrollSubscription keeps the first subscriber recorded for a subscription. A repeated
    	// announcement with the same subscription and a different fulcrum therefore leaves the
    	// original pairing in place.
    	if (subscription != null) {
    		subscriptionTable.enrollSubscription(subscription, fulcrum);
    		logger.traceParams("Registered Flow subscription at {}.{}", new Object[]{className, methodName});
    	}
    }
    
    @Override
    protected void unAnnounceFutureSegment(Object invokedObject, Object[] paramValues,
            Object returnValue, int transformationId) {
    	// try to revert the effects of onSuccessfulAnnouncement
		Object fulcrum = getIdentifyingObject(invokedObject, paramValues, returnValue, transformationId);
		if (logger.isDebugEnabled()) {
			logger.debug("Exception thrown by onSubscription, cancelling " + (fulcrum == null ? "NULL" : fulcrum.getClass().getName()));
		}
		// The fulcrum is rebuilt through the same getIdentifyingObject call used on the way in, so
		// cancelAsyncJob targets the key the announcement used. The subscription is delisted only
		// after that cancellation.
		if (fulcrum != null) {
			cancelAsyncJob(fulcrum);
			
			final Object subscription = getSubscriptionObject(paramValues, returnValue);
			if (subscription != null) {
				subscriptionTable.delistSubscription(subscription);
			}
		}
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
