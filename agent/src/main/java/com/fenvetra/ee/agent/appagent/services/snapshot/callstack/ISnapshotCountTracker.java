package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

/**
 * Tracks number of snapshots.
 * Different implementations of this interface enforce snapshot limits in different ways.
 *  
 */
public interface ISnapshotCountTracker {
	
	// few methods for tracking the start and end of a snapshot.
	void markSnapshotStarted(ICurrentTransactionContext context);
	/**
	 * Ending by context and by originating flag are both offered, so callers without a context can
	 * still close a count.
	 */
	void markSnapshotEnded(ICurrentTransactionContext context);
	void markSnapshotEnded(boolean isOriginating);
	
	// few methods to ask the counter their take on the current state.
	int getInFlightSnapshotCount();
	boolean isWithinLimits(ICurrentTransactionContext context);
	
	/**
	 * Asked by samplers before taking a stack sample.
	 */
	boolean canTakeSample();
	/**
	 * Sets whether a capacity limit has been reached; the name refers to a queue limit.
	 */
	void setIsCapacityReached(boolean queueLimitReached);

	// some boring control methods
	void start();
	void stop();
	void reset();
	
	// returns a tracker of the other style.
	ISnapshotCountTracker switchStyle();
	
}
