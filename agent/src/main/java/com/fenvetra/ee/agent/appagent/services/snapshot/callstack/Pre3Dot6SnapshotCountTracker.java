/*
 * Counts snapshots with three atomic counters: snapshots in flight, originating snapshots in
 * flight, and snapshots started in the current minute. Starts raise the counters and ends lower
 * the two in-flight ones. isWithinLimits compares the counters against the service's limits and
 * the segment-data reporter's queue state, and canTakeSample never refuses. The base class's reset
 * hooks clear either the per-minute counter alone or all three, and switchStyle stops this tracker
 * and returns a SnapshotCountTracker built from the same dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Used to maintain backward compatibility (pre 3.6) regarding how snapshot's limits are enforced.
 * Uses atomic counters and always allows taking a sample.
 *  
 */
public class Pre3Dot6SnapshotCountTracker extends ASnapshotCountTracker {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.Pre3Dot6SnapshotCountTracker");
	private final RequestSegmentDataReporter rsdReporter;
	
	/**
	 * Raised at every start and lowered at every end, whether the snapshot is originating or not.
	 */
	private final IAgentAtomicInteger nTotalSnapshotsNow = new AgentAtomicIntegerImpl(0);
	private final IAgentAtomicInteger nOrigSnapshotsNow = new AgentAtomicIntegerImpl(0);
	/**
	 * Never lowered by markSnapshotEnded; only the reset hooks clear it, so a snapshot that has
	 * ended still counts toward this minute's limit.
	 */
	private final IAgentAtomicInteger nSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
	
	public Pre3Dot6SnapshotCountTracker(IAgentScheduledExecutorService scheduler, 
			RequestSegmentDataReporter rsdReporter, ITransactionSnapshotService snapshotService, IEventGenerationService eventService) {
		super(scheduler, snapshotService, eventService);
		this.rsdReporter = rsdReporter;
	}


	@Override
	public void markSnapshotStarted(boolean isOriginating, boolean forceSnapshot) {
		nTotalSnapshotsNow.incrementAndGet();
		if (isOriginating) {
			nOrigSnapshotsNow.incrementAndGet();
		}
		nSnapshotsStartedThisMin.incrementAndGet();
		if (logger.isDebugEnabled()) {
			logger.debug("Snapshot counts after snapshot start: " + this);
		}
	}


	
	@Override
	public void markSnapshotEnded(boolean isOriginating) {
		nTotalSnapshotsNow.decrementAndGet();
		if (isOriginating) {
			nOrigSnapshotsNow.decrementAndGet();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Snapshot counts after snapshot end: " + this);
		}
	}


	@Override
	public int getInFlightSnapshotCount() {
		return nTotalSnapshotsNow.get();
	}



	@Override
	public boolean canTakeSample() {
		return true;
	}



	/**
	 * Dev mode returns true before any counter is read. The per-minute check is strict, while both
	 * concurrency checks allow equality. With a per-minute maximum of 10, a count of 9 passes and
	 * a count of 10 refuses. With a concurrency maximum of 5, a count of 5 in flight still passes.
	 */
	@Override
	public boolean isWithinLimits(boolean isOriginating, boolean forceSnapshot, ICurrentTransactionContext context) {
		// dev mode skips the count check.
		if(context.isDevModeEnabled()) {
			return true;
		}
		boolean withinLimits = nSnapshotsStartedThisMin.get() <  TransactionSnapshotService.getMaxSnapshotsPerMinute().get()
				&& nOrigSnapshotsNow.get() <= snapshotService.getMaxOriginatingConcurrentSnapshots()
				&& nTotalSnapshotsNow.get() <= snapshotService.getMaxConcurrentSnapshots()
				&& !rsdReporter.isQueueLimitReached();
		return withinLimits;
	}



	@Override
	protected void resetAll() {
		nTotalSnapshotsNow.set(0);
		nOrigSnapshotsNow.set(0);
		nSnapshotsStartedThisMin.set(0);
	}



	@Override
	protected void resetPerMinuteCounters() {
		nSnapshotsStartedThisMin.set(0);
	}
	
	@Override
	public ISnapshotCountTracker switchStyle() {
		// This tracker is stopped before the replacement, built from the same scheduler, reporter,
		// service and event service, is returned.
		stop();
		return new SnapshotCountTracker(scheduler, rsdReporter, snapshotService, eventService);
	}
	
	@Override
	public String toString() {
		// Lists each limit as current value against maximum, using the same comparisons as
		// isWithinLimits, followed by the reporter's queue-limit flag.
		StringBuilder sb = new StringBuilder(ReflectionUtilityCommon.getClassSimpleName(getClass()));
		sb .append(": currentMinuteSnapshotCount < maxSnapshotsPerMinute: ")
			.append(nSnapshotsStartedThisMin.get()).append("<")
			.append(TransactionSnapshotService.getMaxSnapshotsPerMinute().get())
			;
		sb .append(", inflightSnapshotCount <= maxConcurrentSnapshots: ")
			.append(nTotalSnapshotsNow.get())
			.append("<=")
			.append(snapshotService.getMaxConcurrentSnapshots())
			;
		sb .append(", originatingInflightSnapshotCount <= maxOriginatingConcurrentSnapshots")
			.append(nOrigSnapshotsNow.get())
			.append("<=")
			.append(snapshotService.getMaxOriginatingConcurrentSnapshots());
		sb .append(", rsdReporter.isQueueLimitReached(): ")
			.append(rsdReporter.isQueueLimitReached());
		return sb.toString();
	}

}
