/*
 * Holds a two-way pairing between subscriptions and subscribers, used by the begin, cancellation
 * and end interceptors of this package. Two bounded maps mirror each other. Enrollment writes both
 * maps, and delisting from either side also removes the matching entry from the other. Both maps
 * are built with the same scheduler, cleaning period, bound and policy and differ only in their
 * limit name, so changing a constant affects both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.flow;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncFlowSubscriptionTable {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncFlowSubscriptionTable");
	private final static int DEFAULT_MAP_SIZE = 2000;
	private final static int MAP_AUTO_CLEANING_PERIOD_IN_SECONDS = 60;
	
	private final BoundedConcurrentWeakHashMap<Object, Object> subscriberToSubscriptionMap;
	private final BoundedConcurrentWeakHashMap<Object, Object> subscriptionToSubscriberMap;

	@Inject
	public AsyncFlowSubscriptionTable(final IAgentSchedulerManager scheduler) {
		this.subscriberToSubscriptionMap = new BoundedConcurrentWeakHashMap<Object, Object>(
				scheduler,
				MAP_AUTO_CLEANING_PERIOD_IN_SECONDS,
				DEFAULT_MAP_SIZE,
				BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
				"TransactionMonitoringService",
				"AsyncFlowSubscriptionTable-subscriberToSubscriptionMap-limit",
				logger);
		this.subscriptionToSubscriberMap = new BoundedConcurrentWeakHashMap<Object, Object>(
				scheduler,
				MAP_AUTO_CLEANING_PERIOD_IN_SECONDS,
				DEFAULT_MAP_SIZE,
				BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
				"TransactionMonitoringService",
				"AsyncFlowSubscriptionTable-subscriptionToSubscriberMap-limit",
				logger);
	}
	
	public boolean enrollSubscription(final Object subscription, final Object subscriber) {
		// the reverse mapping is only recorded when the subscription was not registered before
		final Object previousEntry = this.subscriptionToSubscriberMap.putIfAbsent(subscription, subscriber);
		// Only a first-time subscription writes the reverse entry. For example, enroll(s, A)
		// returns true and records s->A and A->s, while a later enroll(s, B) returns false and
		// records nothing for B. A subscriber enrolled with two different subscriptions keeps only
		// the newer one in the subscriber map.
		if (previousEntry == null) {
			this.subscriberToSubscriptionMap.put(subscriber, subscription);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Enrolling subscription " + this.loggingDetail(subscription, previousEntry == null));
		}
		return previousEntry == null;
	}
	
	public Object delistSubscription(final Object subscription) {
		final Object subscriber = this.subscriptionToSubscriberMap.remove(subscription);
		// The reverse entry is removed only when a subscriber was found. The result is null when
		// the subscription was never enrolled or was already delisted.
		if (subscriber != null) {
			this.subscriberToSubscriptionMap.remove(subscriber);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Delisting subscription " + this.loggingDetail(subscription, subscriber != null));
		}
		return subscriber;
	}

	/**
	 * Mirror of delistSubscription, keyed by subscriber. It returns the subscription that was
	 * paired with the subscriber, or null.
	 */
	public Object delistSubscriber(final Object subscriber) {
		final Object subscription = this.subscriberToSubscriptionMap.remove(subscriber);
		if (subscription != null) {
			this.subscriptionToSubscriberMap.remove(subscription);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Delisting subscriber " + this.loggingDetail(subscriber, subscription != null));
		}
		return subscription;
	}
	
	/**
	 * Called only under isTraceEnabled, so the string is built only while tracing. The identity
	 * hash tells apart instances of the same class, and both sizes are approximate.
	 */
	private String loggingDetail(final Object key, final boolean success) {
		return key.getClass().getName() + "(#"
				+ System.identityHashCode(key)
				+ ") " + (success ? "(successful)" : "(failed)") + ", "
				+ "subscription map size = " + this.subscriptionToSubscriberMap.fastApproximateSize()
				+ ", subscriber map size = " + this.subscriberToSubscriptionMap.fastApproximateSize();
	}
}
