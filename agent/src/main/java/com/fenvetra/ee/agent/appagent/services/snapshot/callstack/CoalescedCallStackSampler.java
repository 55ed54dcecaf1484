/*
 * Samples the call stacks of many CallStackSampler owner threads in one pass per tick of a single
 * shared fixed-delay schedule. scheduleForSampling and removeSampler are synchronized on this
 * object. They add and drop samplers in the shared bounded set, start the schedule when the first
 * sampler arrives and cancel it when the last one leaves. Each run copies the set and try-locks
 * each sampler that can take a sample. It then fetches all owner threads' stack traces in one
 * ThreadMXBean call, hands each sampler its sample, and frees every held lock in a finally block.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handle sampling for multiple CallStackSampler objects at the same frequency.
 *  
 */
public final class CoalescedCallStackSampler implements IAgentRunnable, IMonitoredObject {
	
	private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CoalescedCallStackSampler");
	/**
	 * Shared by every instance and read once at the start of each run, so all samples from one run
	 * agree on whether contention data is tracked.
	 */
	private static final AtomicBoolean isContentionTrackingEnabled = new AtomicBoolean(true); 
	/**
	 * Captured once at construction, so changing the logger level later does not switch per-sample
	 * timing tracking on or off for this instance.
	 */
	private final boolean debug = logger.isDebugEnabled();
	
	private final BoundedHashSet<CallStackSampler> activeCSS;
	private final ITransactionSnapshotService snapshotService;
	private static final int NANOSECONDS_PER_MILLISECOND = 1000000;
	/**
	 * Set when the first sampler starts the schedule and cleared when the last one is removed;
	 * getLogStringIfStillAlive reports when it is null.
	 */
	private IAgentScheduledFuture future;
	/**
	 * Clock time at the start of the latest run that found samplers; zero until then.
	 */
	private long timeOfLastRun;
	/**
	 * Starts as the service's adaptive threshold and is replaced by the interval used when the
	 * schedule is started.
	 */
	private int samplingFreqInEffect;
	
	CoalescedCallStackSampler(BoundedHashSet<CallStackSampler> activeCSS, ITransactionSnapshotService snapshotService) {
		this.activeCSS = activeCSS;
		this.snapshotService = snapshotService;
		this.samplingFreqInEffect = snapshotService.getAdaptiveSamplingSnapshotThreshold();
	}
	
	public static void setContentionTracking (boolean contentionTracking) {
		isContentionTrackingEnabled.set(contentionTracking);
	}
	
	public static boolean isContentionTrackingEnabled() {
		return isContentionTrackingEnabled.get();
	}

	/**
	 * Only the first sampler added to an empty set starts the fixed-delay schedule, with its
	 * interval as both initial delay and period; later samplers join that schedule and their
	 * samplingInterval is not applied. For example, adding a 10 ms sampler and then a 50 ms one
	 * leaves both sampled every 10 ms.
	 */
	synchronized void scheduleForSampling(CallStackSampler css, IAgentScheduledThreadPoolExecutor scheduler, int samplingInterval) {
		activeCSS.add(css);
		if(debug) {
			logger.debug("Coalesced-CSS ~ CSS Added for Sampling: "+css.getContext());
		}
		if(activeCSS.size() ==  1){
			future = scheduler.scheduleWithFixedDelay(this, samplingInterval, samplingInterval, AgentTimeUnit.MILLISECONDS);
			samplingFreqInEffect = samplingInterval;
		}
		else {
			if (future == null) {
				logger.warn("Coalesced-CSS inconsistent, scheduling sample ~ future == null");
				return;
			}
		}
	}

	/**
	 * When the last sampler leaves, the future is cancelled without interrupting a run in
	 * progress, the task is removed from the executor and future is cleared so the next add
	 * schedules afresh.
	 */
	synchronized void removeSampler(CallStackSampler css, IAgentScheduledThreadPoolExecutor scheduler) {
		activeCSS.remove(css);
		if(debug) {
			logger.debug("Coalesced-CSS ~ CSS Removed from Sampling: "+css.getContext());
		}
		if(activeCSS.isEmpty()){
			future.cancel(false);
			scheduler.remove(this);
			future = null;
		}
		else {
			if (future == null) {
				logger.warn("Coalesced-CSS inconsistent, removing sample ~ future == null");
				return;
			}
		}
	}
	
	private synchronized boolean  nothingToDo() {
		return activeCSS.isEmpty();
	}
	
	/**
	 * Copies the set under this object's monitor so run can iterate and try-lock samplers without
	 * holding the monitor that scheduleForSampling and removeSampler need.
	 */
	private synchronized List<CallStackSampler> getAllSamplers() {
		List<CallStackSampler> list = new ArrayList<CallStackSampler>();
		Iterator<CallStackSampler> iterator = activeCSS.iterator();
		while (iterator.hasNext()){
			list.add(iterator.next());
		}
		return list;
	}
	  
	/**
	 * Runs on the scheduler thread; every sampler lock kept by populateAndLockActiveSamplers is
	 * released in the finally block, even if a sampler's handler throws.
	 */
	public void run() {
		if (nothingToDo()) {return;}
		
		if(logger.isTraceEnabled()) {
			logger.trace("Coalesced-CSS, No of Samples CandidateSet Size: "+activeCSS.size());
		}
		HashMap<Long, CallStackSampler> mapOfActiveSamplers = new HashMap<Long, CallStackSampler>();
		timeOfLastRun = ClockUtils.getCurrentTime();
		boolean trackContention = isContentionTrackingEnabled.get();
		try {
			populateAndLockActiveSamplers(mapOfActiveSamplers);
			if(logger.isTraceEnabled()) {
				logger.trace("Coalesced-CSS, No of Samples ready to be collected: "+mapOfActiveSamplers.size());
			}
			if (mapOfActiveSamplers.size() > 0){
				// The ids array is filled in the map's key order; the second loop walks the same
				// unmodified map, so idx lines up each sampler with its owner thread's ThreadInfo.
				long[] ids = new long[mapOfActiveSamplers.size()];
				int idx = 0;
				for (Long samplerID : mapOfActiveSamplers.keySet()) {
					CallStackSampler css = mapOfActiveSamplers.get(samplerID);
					ids[idx] = 	css.getContext().getOwnerThread().getId();
					idx++;
				}
				// These timestamps bracket the single getThreadInfo call; the earlier one is
				// stamped on every sample of this run, and both feed the debug-only timing.
				long timestampBeforeSample = ClockUtils.getCurrentTime();
				// Integer.MAX_VALUE asks for the full stack depth; the returned array is
				// positional with ids.
				ThreadInfo[] threadInfoArray =threadMXBean.getThreadInfo(ids, Integer.MAX_VALUE);
				long timestampAfterSample = ClockUtils.getCurrentTime();
					
				idx = 0;
				for (Long samplerID : mapOfActiveSamplers.keySet()) {
					CallStackSampler css = mapOfActiveSamplers.get(samplerID);
					if (threadInfoArray[idx] == null) {
						// The owner thread has ended since its sampler was locked; skip it.
						idx++;
						continue;
					}
					StackTraceElement[] stackTrace = threadInfoArray[idx].getStackTrace();
					Snapshot.CpuTimeCapture cpuTimeCapture = css.getCpuTimeCapture();
					long cpuTime = 0;
					if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
						// Only BLOCK_WAIT_CPU mode reads CPU time, converting nanoseconds to
						// milliseconds by integer division, so 2,500,000 ns becomes 2 ms; other
						// modes pass 0.
						cpuTime = threadMXBean.getThreadCpuTime(ids[idx]) / NANOSECONDS_PER_MILLISECOND;
					}
					css.handleCallStackSample(new CoalescedCallStackSample(timestampBeforeSample, stackTrace, null, 
											  threadInfoArray[idx], cpuTime, cpuTimeCapture, trackContention));
					if(debug) {
						css.trackTimeTakenToSample(timestampBeforeSample, timestampAfterSample);
					}
					idx++;
				}
			}
		}
		finally {
			releaseAllLocks(mapOfActiveSamplers);
		}
	}

	/**
	 * Only samplers whose lock was acquired within the service's try-lock bound and which report
	 * canTakeSample end up in the map, still locked; run releases them later through
	 * releaseAllLocks. A sampler that was locked but not added, because canTakeSample returned
	 * false or threw, is unlocked in the finally block here.
	 */
	private void populateAndLockActiveSamplers(HashMap<Long, CallStackSampler> mapOfActiveSamplers) {
		List<CallStackSampler> activeList = getAllSamplers(); 
		for (CallStackSampler css : activeList){
			boolean shouldUnlock = false;
			try {
				shouldUnlock = css.acquireCSSLock(snapshotService.getCallStackSamplerTryLockBoundMicroSec());
				if (shouldUnlock) {
					try {
						if (css.canTakeSample()){
							//Only populate the samplers, after we verify that we have taken a lock
							mapOfActiveSamplers.put(css.getSamplerID(), css);
							// Clearing the flag hands lock ownership to the map, so the finally
							// block leaves this lock held.
							shouldUnlock = false;
						}
					} catch (Error e) {
						//clean up and re-throw it.
						mapOfActiveSamplers.remove(css.getSamplerID());
						logger.warn("Coalesced-CSS released lock in cold Error path ~ Skipping to take sample", e);
						// The Error still propagates, but only after the finally block has freed
						// this sampler's lock; samplers already in the map stay locked until run's
						// finally releases them.
						throw e;
					}
					catch (RuntimeException x) {
						//clean up and do not let it halt the process.
						mapOfActiveSamplers.remove(css.getSamplerID());
						// A RuntimeException skips just this sampler and the loop carries on with
						// the rest.
						logger.warn("Coalesced-CSS released lock in cold RuntimeException path ~ Skipping to take sample", x);
					}
				}
			}
			finally {
				if(shouldUnlock && !mapOfActiveSamplers.containsKey(css.getSamplerID())) {
					css.freeCSSLock();
				}
			}
		}
	}
	
	/**
	 * Frees exactly the locks that populateAndLockActiveSamplers kept, one per map entry.
	 */
	private void releaseAllLocks(HashMap<Long, CallStackSampler> mapOfActiveSamplers){
		for (Long samplerID : mapOfActiveSamplers.keySet()) {
			CallStackSampler css = mapOfActiveSamplers.get(samplerID);
			css.freeCSSLock();
		}
	}
	
	
    public boolean shouldLogIfStillAlive() {
        return true;
    }

    /**
     * Elapsed clock time since the last run is divided by 1000 for the seconds shown, so a
     * difference of 5400 gives 5.
     */
    public String getLogStringIfStillAlive(){                
        StringBuilder sb = new StringBuilder(toString());
        if (timeOfLastRun > 0) {
            sb.append(String.format("\nLast ran %d seconds ago", (ClockUtils.getCurrentTime() - timeOfLastRun) / 1000L));
        }
        if (future == null) {
        	sb.append("\nCoalesced-CSS is no longer scheduled to run");
        }
        return sb.toString();
    }
    
    @VisibleForTesting
	public IAgentScheduledFuture getFuture() {
		return future;
	}
    
    public int getSamplingFreqInEffect() {
    	return samplingFreqInEffect;
    }
    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Coalesced-CSS: ");
		sb.append(super.toString());
		return sb.toString();
	}

}
