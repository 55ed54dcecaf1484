/*
 * Samples the call stack of one transaction's owner thread and feeds the results into a
 * CallGraphGenerator, either on its own fixed-delay schedule or through a shared
 * CoalescedCallStackSampler that calls back into canTakeSample and handleCallStackSample.
 * Consecutive samples with the same stack are collapsed by holding the newest one in
 * mostRecentSample and passing the held one to the generator only when the stack changes. Around
 * exit calls, sampling is paused at the call's start and one sample stamped with the pause time is
 * taken at its end before resuming. All changes to the held sample happen under cssLock, and the
 * lifecycle runs from the constructor through startSampleCollection to prepareFinishSampling and
 * finishSampling, which clears the generator. QualityTracker compares samples accepted against
 * those expected from active time and interval.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.snapshot.ISnapshotInfoProvider;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.IMonitoredObject;
import com.fenvetra.ee.agent.util.ObjectMonitor;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.resource.ThreadManagementBeanProviderFactory;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCallHelper;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.locks.AgentReentrantLockImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.BlockAndWaitTimeSettable;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.spi.IThreadManagementBeanProvider;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Used both as the scheduled task (run) and as a registered participant of the shared coalesced
 * sampler; also registered with ObjectMonitor so it can report whether it still runs.
 */
public class CallStackSampler implements IAgentRunnable, IMonitoredObject {
    /**
     * Initial capacity of the bounded set of samplers handed to the shared coalesced sampler.
     */
    private static final int EXPECTED_NUMBER_OF_CONCURRENT_SNAPSHOTS = 16;

    /**
     * Last-resort interval in milliseconds when both the computed interval and the service
     * threshold are zero or negative.
     */
    protected static final int DEFAULT_INTERVAL_IF_EVERYTHING_ELSE_ARE_INVALID = 200;

    /**
     * 5,000,000 microseconds, so each timed lock attempt waits at most five seconds before the
     * caller gives up and skips its work.
     */
    private static final long TIMEOUT_MICROSECONDS_TO_AVOID_DEADLOCK = 5000000;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.CallStackSampler");

    /**
     * Shared across instances so each sampler gets a distinct ID for logging.
     */
    private static final IAgentAtomicLong samplerIDGenerator = new AgentAtomicLongImpl(0);

    /**
     * One coalesced sampler per class, created lazily by the first constructor call and then used
     * by every sampler created with delegateToCoalescedSampler.
     */
    private static final IAgentAtomicReference<CoalescedCallStackSampler> coalescableCSS = new AgentAtomicReferenceImpl<CoalescedCallStackSampler>(null);

    /**
     * Guards creation of the coalesced sampler so only the first constructor to flip it creates
     * one; until that thread sets the reference, other threads may read null and fall back to
     * their own schedule.
     */
    private static final IAgentAtomicBoolean coalesableCSSSet = new AgentAtomicBooleanImpl(false);

    /**
     * Multiplier applied to the interval each time adaptive sampling slows down, so intervals grow
     * 10, 20, 40 and so on.
     */
    private static final int SAMPLE_INTERVAL_FACTOR = 2;

    /**
     * Read once at construction, so a log level changed later does not alter this sampler's debug
     * tracking.
     */
    private final boolean debug = logger.isDebugEnabled();

    /**
     * Sum of milliseconds spent capturing stacks, updated only while debug logging is on, and
     * reported with totalSamples at finish.
     */
    private final IAgentAtomicInteger timeTakenToSample = new AgentAtomicIntegerImpl();

    private final IAgentAtomicInteger totalSamples = new AgentAtomicIntegerImpl();

    private final boolean slowInflightRequest;

    /**
     * True when the configuration did not set a sampling frequency explicitly; enables both the
     * response-time-based start interval and the doubling in adjustSamplingFrequency.
     */
    private final boolean adaptiveSampling;

    /**
     * When true, samples arrive through the shared coalesced sampler instead of this object's own
     * scheduled future.
     */
    private final boolean delegateToCoalescedSampler;

    private final long samplerID;

    private final ICurrentTransactionContext context;

    private final QualityTracker qualityTracker;

    private final IThreadManagementBeanProvider threadManagementBeanProvider;

    private final ITransactionSnapshotService snapshotService;

    private final IAgentScheduledThreadPoolExecutor scheduler;
    
    private final Snapshot.CpuTimeCapture cpuTimeCapture;

    private final ISnapshotCountTracker snapshotCountTracker;

    private final IAgentAtomicBoolean stopped = new AgentAtomicBooleanImpl(false);

    private final IAgentAtomicBoolean paused = new AgentAtomicBooleanImpl(false);

    /**
     * A hard pause makes run() return without the exit-call based auto-resume that a plain pause
     * gets.
     */
    private final IAgentAtomicBoolean pausedHard = new AgentAtomicBooleanImpl(false);

    /**
     * Time when the current pause began, or 0 when not paused; collectSampleAndResume uses it as
     * the exit-call sample's timestamp and refuses to sample while it is 0.
     */
    private final IAgentAtomicLong pauseTime = new AgentAtomicLongImpl(0);

    /**
     * Block, wait and CPU values captured at pause time, later copied onto the exit-call sample so
     * its times reflect the start of the call.
     */
    private final BlockAndWaitTimeBeforePause blockAndWaitTimeHolder;

    private final IAgentAtomicBoolean aborted = new AgentAtomicBooleanImpl(false);

    /**
     * Resource waits queued by addDelayForResource; each new sample takes them over through offer.
     */
    private final BlockingQueue<SnapshotResourceDelay> pendingResourceDelayList;

    /**
     * Guards mostRecentSample and the adding of samples to the generator between the scheduler
     * thread, the coalesced sampler and the application thread's exit-call callbacks.
     */
    private final AgentReentrantLockImpl cssLock;

    /**
     * Milliseconds between samples; may be doubled at runtime by adjustSamplingFrequency.
     */
    private int samplingInterval;

    /**
     * Count of samples taken since the last doubling of the interval; compared with the service's
     * adaptive threshold.
     */
    private int nSamplesSinceLastFreqChange = 0;

    /**
     * Set at the start of each run(), even when nothing is sampled, so the liveness log can show
     * how long ago the task last fired.
     */
    private long timeOfLastRun;

    /**
     * Set to null by finishSampling; every entry point that reads it first copies it and returns
     * early when it is null.
     */
    private CallGraphGenerator callGraphGenerator;

    /**
     * The newest sample not yet passed to the generator; it is flushed before any exit-call,
     * inline or final sample so samples reach the generator in time order.
     */
    private CallStackSample mostRecentSample;

    /**
     * Fetched lazily from the snapshot service on the first exit-call sample and cached once
     * non-null.
     */
    private ISnapshotInfoProvider infoProvider;

    /**
     * Handle of this sampler's own schedule; null when delegating, when scheduling failed, or
     * after stopScheduledTask cleared it.
     */
    private IAgentScheduledFuture future;

    public CallStackSampler(ICurrentTransactionContext ctc,
                            IAgentScheduledThreadPoolExecutor samplerscheduler,
                            CallGraphFilteringConfig cfg,
                            ISnapshotCountTracker snapshotCountTracker,
                            ITransactionSnapshotService snapshotService,
                            CallGraphGenerator callGraphGenerator,
                            int avgRespTime,
                            boolean slowInflightRequest,
                            Snapshot.CpuTimeCapture cpuTimeCapture,
                            boolean startAsPaused, boolean delegateToCoalescedSampler) {
        // IDs start at 0 and increase by one per instance.
        this.samplerID = samplerIDGenerator.getAndIncrement();
        this.qualityTracker = new QualityTracker();
        this.blockAndWaitTimeHolder = new BlockAndWaitTimeBeforePause();
        this.pendingResourceDelayList = new LinkedBlockingQueue<SnapshotResourceDelay>();
        this.cssLock = new AgentReentrantLockImpl();
        if (debug) {
            logger.debug(String.format("\n%s\nCallStackSampler is created.  callGraphGenerator = %s", this, callGraphGenerator));
        }
        this.context = ctc;
        this.scheduler = samplerscheduler;
        this.snapshotCountTracker = snapshotCountTracker;
        this.snapshotService = snapshotService;
        // Must be set before setSamplingInterval, which reads it to decide between the adaptive
        // and the configured interval.
        this.adaptiveSampling = cfg.isOverrideSamplingFreqNOTSetExplicitly();
        // Also relies on snapshotService being assigned above, since both the adaptive calculation
        // and the fallback read its threshold.
        this.samplingInterval = setSamplingInterval(cfg, avgRespTime, slowInflightRequest);
        this.callGraphGenerator = callGraphGenerator;
        this.slowInflightRequest = slowInflightRequest;
        this.cpuTimeCapture = cpuTimeCapture;
        this.delegateToCoalescedSampler = delegateToCoalescedSampler;

        // Assigned before the optional pause below, because pauseSampling reads CPU, block and
        // wait times through this provider.
        threadManagementBeanProvider = ThreadManagementBeanProviderFactory.getThreadManagementBeanProvider();
        if (startAsPaused) {
            // Starting paused records the pause time and the block and wait baseline now;
            // QualityTracker.stop does nothing yet because its start time is still 0.
            pauseSampling();
        }

        if (coalesableCSSSet.compareAndSet(false, true)) {
            // The bounded set is created with the expected concurrency of 16 as its first
            // argument.
            coalescableCSS.set(new CoalescedCallStackSampler(new BoundedHashSet<CallStackSampler>(EXPECTED_NUMBER_OF_CONCURRENT_SNAPSHOTS, 500), snapshotService));
        }
        ObjectMonitor.getInstance().register(this);
    }

    /**
     * Starts from the configured interval for slow in-flight or periodic snapshots, adjusts it for
     * average response time when adaptive, and falls back to the service threshold when the result
     * is zero or negative; the result can still be non-positive, which preventInvalidInterval
     * corrects at start.
     */
    private int setSamplingInterval(CallGraphFilteringConfig cfg, int avgRespTime, boolean slowInflightRequest) {
        final int base = cfg.getSamplingInterval(slowInflightRequest);
        int interval = adaptiveSampling ? calculateAdaptiveSamplingStartInterval(avgRespTime, base) : base;
        if (interval <= 0) {
            interval = snapshotService.getAdaptiveSamplingSnapshotThreshold();
        }
        return interval;
    }


    /**
     * Aborted samplers never start; otherwise exit calls saved before sampling began are processed
     * first, then sampling is handed to the coalesced sampler or scheduled here.
     */
    public void startSampleCollection(Snapshot snapshot) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("startSampleCollection() called for %s", this.toString()));
        }
        if (isAborted()) {
            return;
        }
        
        snapshot.processSavedExitCalls(context.getRequestDataStore());
        
        // The null check covers the short window in which another constructor has claimed creation
        // but not yet stored the coalesced sampler; the sampler then runs on its own schedule.
        if (delegateToCoalescedSampler && coalescableCSS.get() != null) {
            startSampleCollectionUsingCoalescedCSS();
        } else {
            startSampleCollectionUsingNonCoalescedCSS();
        }
    }
    
    @VisibleForTesting
    public int getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Schedules run() with the interval as both the initial delay and the period; when the
     * scheduler returns null the method leaves QualityTracker unstarted so no samples are
     * expected.
     */
    private void startSampleCollectionUsingNonCoalescedCSS() {
        samplingInterval = preventInvalidInterval(samplingInterval);

        future = scheduleSampling(this, samplingInterval, samplingInterval, AgentTimeUnit.MILLISECONDS);
        if (future == null) {
            return;
        }
        qualityTracker.start(samplingInterval, isPaused());
        if (debug) {
            logger.debug("Starting call stack sampling for thread " + context.getOwnerThread() + " CallStackSampler is Paused: " + isPaused());
        }
    }

    /**
     * The tracker is started with the coalesced sampler's frequency because that is the rate at
     * which callbacks actually arrive, while this sampler's own interval is passed on to the
     * coalesced sampler.
     */
    private void startSampleCollectionUsingCoalescedCSS() {
        int coalesedCSSFreq = coalescableCSS.get().getSamplingFreqInEffect();
        coalesedCSSFreq = preventInvalidInterval(coalesedCSSFreq);
        samplingInterval = preventInvalidInterval(samplingInterval);
        coalescableCSS.get().scheduleForSampling(this, scheduler, samplingInterval);
        qualityTracker.start(coalesedCSSFreq, isPaused());
    }

    /**
     * Keeps a positive interval; otherwise tries the service threshold, and if that is also zero
     * or negative uses 200, so for example -5 with threshold 0 yields 200.
     */
    protected int preventInvalidInterval(int intervalToValidate) {
        if (intervalToValidate <= 0) {
            intervalToValidate = snapshotService.getAdaptiveSamplingSnapshotThreshold();
            if (intervalToValidate <= 0) {
                return DEFAULT_INTERVAL_IF_EVERYTHING_ELSE_ARE_INVALID;
            }
        }
        return intervalToValidate;
    }

    /**
     * Scheduled sampling step: checks state under the lock, records drops with a reason, takes a
     * stack sample, and keeps only samples whose stack differs from the held one.
     */
    public void run() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("run() called for %s", this.toString()));
        }
        timeOfLastRun = ClockUtils.getCurrentTime();
        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return;
        }
        // If the lock cannot be taken within five seconds the run is skipped silently apart from
        // the lock warning, and no drop is recorded.
        if (acquireCSSLock()) {
            try {

                if (isStopped()) {
                    return;
                }
                if (pausedHard.get()) {
                    return;
                }
                // A paused sampler with an exit call in progress stays paused, while a pause with
                // no current exit call is lifted here so sampling continues.
                if (isPaused()) {
                    if (context.getCurrentExitCall() != null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("run() returning for %s because isPaused()", this.toString()));
                        }
                        // sampling resumes when the exit call end calls collectSampleAndResume()
                        return;
                    } else {
                        resumeSampling();
                    }
                }

                if (cg.maxCapacityReached()) {
                    qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
                    return;          //Dont take any more samples since we have exceeded the limits
                }

                if (!snapshotCountTracker.canTakeSample()) {
                    qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
                    return;
                }
                final CallStackSample newSample = takeNewSample();
                // Checked again after capture because stopScheduledTask sets the flag without
                // taking the lock, so a stop may land while the stack is being read.
                if (isStopped()) {
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("run() returning for %s because isStopped()", this.toString()));
                    }
                    qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                    return;
                }
                // Counts this sample toward the doubling threshold even if it is later collapsed
                // as a duplicate.
                if (adaptiveSampling) {
                    adjustSamplingFrequency();
                }
                // For stacks A, A, B the first A is held, the second A is discarded, and when B
                // arrives the held A goes to the generator and B is held, so each run of identical
                // stacks keeps the first sample's timestamp.
                if (mostRecentSample == null || !mostRecentSample.hasSameStackTraceAs(newSample)) {
                    if (mostRecentSample != null) {
                        cg.addSample(mostRecentSample);
                    }
                    mostRecentSample = newSample;
                }
                qualityTracker.sampleAccepted();
            } finally {
                freeCSSLock();
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("run() returning for %s", this.toString()));
        }
    }

    
    /**
     * Same gating as run() for the coalesced path, done without the lock and without taking a
     * sample; limit hits are recorded as drops here, so the caller should not record them again.
     */
    public boolean canTakeSample() {
        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return false;
        }
        
        if (isStopped()) {        
            return false;
        }
        if (isPaused()) {
            if (context.getCurrentExitCall() != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format("run() returning for %s because isPaused()", this.toString()));
                }
                // sampling resumes when the exit call end calls collectSampleAndResume()
                return false;
            } else {
                resumeSampling();
            }
        }
        if (cg.maxCapacityReached()) {
            qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
            return false;          //Dont take any more samples since we have exceeded the limits
        }

        if (!snapshotCountTracker.canTakeSample()) {
            qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
            return false;
        }
        
        return true;
    }
    
    /**
     * Callback from the coalesced sampler with a sample already captured; the caller is expected
     * to hold cssLock, and a missing lock is only logged before processing continues.
     */
    public void handleCallStackSample(CallStackSample newSample) {
        if (!cssLock.isHeldByCurrentThread()) {
            logger.warn("Serious constrain voilation - CSS lock must have been held by the sampler");
        }
        if (isStopped() || isPaused()) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("run() returning for %s because isStopped()", this.toString()));
            }
            qualityTracker.sampleDropped(QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
            return;
        }
        // Moves the queued resource waits onto this sample before it is compared or held.
        newSample.offer(pendingResourceDelayList);
        
        // Unlike run(), which compares stacks only, this comparison also covers the sample's
        // state, so a change of state with the same stack still passes the held sample to the
        // generator.
        if (mostRecentSample == null || !mostRecentSample.hasSameStackTraceAndState(newSample)) {
            if (mostRecentSample != null) {
                callGraphGenerator.addSample(mostRecentSample);
            }
            mostRecentSample = newSample;
        }
        qualityTracker.sampleAccepted();
    }

    
    /**
     * Pauses before flushing so that a concurrent run() or callback sees the pause, then passes
     * the held sample to the generator so samples from before the exit call are not merged with
     * those after it.
     */
    public void pauseSamplingForExitCallBegin() {
        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return;
        }
        pauseSampling();

        if (acquireCSSLock()) {
            try {
                if (mostRecentSample != null) {
                    cg.addSample(mostRecentSample);
                    mostRecentSample = null;
                }
            } finally {
                freeCSSLock();
            }
        }
    }

    /**
     * Decides whether the end of an exit call deserves its own sample: database calls only in dev
     * mode or when at least the minimum JDBC duration, for example 30 ms against a 50 ms minimum
     * gives no sample, other calls only when not high-volume, and async calls in every case;
     * sampling resumes either way.
     */
    public boolean collectSampleForExitCallEnd(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall) {
        if (isAborted()) {
            return false;
        }
        boolean takeExitSample = isJDBC(snapshotExitCall) ?
                (context.isDevModeEnabled() || isExpensive(snapshotExitCall)) :
                isLowVolume(currentExitCall);

        takeExitSample |= SnapshotExitCallHelper.isAsync(snapshotExitCall);
        return collectSampleAndResume(takeExitSample, snapshotExitCall);
    }

    /**
     * With the hand-off optimization on, only activities lasting at least the configured minimum
     * get a sample; with it off, each one does.
     */
    public boolean collectSampleForCustomActivityHandOffEnd(SnapshotExitCall customActivity) {
        if (isAborted()) {
            return false;
        }
        
        boolean takeCustomActivityHandOffSample = shouldOptimizeCustomActivityHandOff() ?
        		isExpensiveCustomActivity(customActivity) : true;

        return collectSampleAndResume(takeCustomActivityHandOffSample, customActivity);
    }
    
    public boolean collectSavedExitCallSample(SnapshotExitCall exitCall, CallStackSample newSample) {
    	return false;	
    }
    
    /**
     * Service end point samples carry no exit call, only the end point ID.
     */
    public boolean collectInlineSampleForServiceEndPoint(long serviceEndPointId) {    	
    	SnapshotExitCall snapshotExitCall = null;
    	return collectInlineSample(snapshotExitCall, serviceEndPointId);
    }
    
    public boolean collectInlineSampleForExitCall(SnapshotExitCall snapshotExitCall) {
    	return collectInlineSample(snapshotExitCall, CallStackSample.INVALID_SERVICE_END_POINT_ID);
    }
        
    /**
     * Takes an immediate sample outside the schedule and adds it straight to the generator instead
     * of holding it, after flushing the held sample to keep order; it does not check pause or stop
     * state, and returns false only when finished, aborted or the lock times out.
     */
    public boolean collectInlineSample(SnapshotExitCall snapshotExitCall, long serviceEndPointId) {    	
    	final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return false;
        }
    	       
        if (acquireCSSLock()) {
            try {
                if (mostRecentSample != null) {
                    cg.addSample(mostRecentSample);
                    mostRecentSample = null;
                }
                
                final long samplePauseTime = ClockUtils.getCurrentTime();
                final StackTraceElement[] stackTrackElements =
                    ThreadUtil.getStackTrace(context, context.isRequiresAsyncRootNodeInCallGraph(), context.getClassNameAnchorForCustomRootNodeInCallGraph(), context.getMethodNameAnchorForCustomRootNodeInCallGraph(),
                            context.getRootNodeEntryClass(), context.getRootNodeEntryMethod());
                final CallStackSample newSample = new CallStackSample(samplePauseTime, stackTrackElements, snapshotExitCall, serviceEndPointId);
                // CPU, block and wait values are set only for the two capture modes that request
                // them; otherwise the sample keeps its defaults.
                populateCpuTime(newSample);
                newSample.offer(pendingResourceDelayList);
                if (debug) {
                    final long afterSampleTime = ClockUtils.getCurrentTime();
                    trackTimeTakenToSample(samplePauseTime, afterSampleTime);
                }
                
                cg.addSample(newSample);
                
                return true;

            } finally {
                freeCSSLock();
            }
        }

        return false;      
   }
    
    public void collectSampleForLeaf(long leafStartTime) {
    }    
    
    /**
     * Shared end step for exit calls and custom activities: flushes the held sample, optionally
     * adds one sample timestamped at the pause and carrying the pause-time block, wait and CPU
     * values, then resumes outside the lock.
     */
    private boolean collectSampleAndResume(boolean takeSample, SnapshotExitCall snapshotExitCall) {
        boolean sampleTaken = false;

        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return false;
        }

        if (acquireCSSLock()) {
            try {
                if (mostRecentSample != null) {
                    cg.addSample(mostRecentSample);
                    mostRecentSample = null;
                }

                final long samplePauseTime = pauseTime.get();

                // A pause time of 0 means resumeSampling already ran, so no exit-call sample is
                // taken even when one was requested.
                if (takeSample && isPaused() && (samplePauseTime > 0)) {
                    final long beforeSampleTime = ClockUtils.getCurrentTime();

                    final StackTraceElement[] stackTrace =
                            ThreadUtil.getStackTrace(context, context.isRequiresAsyncRootNodeInCallGraph(), context.getClassNameAnchorForCustomRootNodeInCallGraph(), context.getMethodNameAnchorForCustomRootNodeInCallGraph(), context.getRootNodeEntryClass(), context.getRootNodeEntryMethod());
                    CallStackSample newSample = new CallStackSample(samplePauseTime, stackTrace, snapshotExitCall);

                    newSample.offer(pendingResourceDelayList);

                    if (infoProvider == null) {
                        infoProvider = snapshotService.getInfoProvider();
                    }
                    if (infoProvider != null) {
                        infoProvider.incrementCallstackSamplesTaken();
                    }

                    blockAndWaitTimeHolder.setOnCallStackSample(newSample);

                    if (debug) {
                        final long afterSampleTime = ClockUtils.getCurrentTime();
                        trackTimeTakenToSample(beforeSampleTime, afterSampleTime);
                    }

                    cg.addSample(newSample);
                    sampleTaken = true;
                }
            } finally {
                freeCSSLock();
            }

            // Resumes even when no sample was taken; if the lock was not obtained the method
            // returns before this, and the sampler stays paused until run() finds no current exit
            // call.
            resumeSampling();
        } else {
            return false;
        }

        return sampleTaken;
    }


    private boolean isJDBC(SnapshotExitCall snapshotExitCall) {
        return EntryExitPointTypeUtils.isDatabaseType(snapshotExitCall.getType());
    }

    /**
     * The current exit call must be non-null here, since any non-database exit call reaches this
     * check.
     */
    private boolean isLowVolume(CurrentExitCall currentExitCall) {
            return !currentExitCall.isHighVolume();
    }

    /**
     * A call exactly at the minimum duration counts as expensive because the comparison is
     * inclusive.
     */
    private boolean isExpensive(SnapshotExitCall snapshotExitCall) {
        return snapshotExitCall.getTimeTakenInMillis() >= snapshotService.getAppropriateMinDurationForJDBCCallSample();
    }
    
    private boolean shouldOptimizeCustomActivityHandOff() {
    	return snapshotService.isShouldOptimizeCustomActivityHandOffCallForSampling();
    }
    
    private boolean isExpensiveCustomActivity(SnapshotExitCall snapshotExitCall) {
    	return snapshotExitCall.getTimeTakenInMillis() >= snapshotService.getMinDurationForCustomActivityHandOffCallSample();
    }

    /**
     * Attaches loop information to the held sample: when no sample is held one is taken, when the
     * held sample already tracks this method it is reused, and otherwise the held sample goes to
     * the generator and a fresh one is taken; the tracker is then updated by 1, so reports for m,
     * m, n give one sample tracking m twice and a new sample tracking n.
     */
    public void reportMethodInLoop(String className, String methodName) {
        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return;
        }

        if (acquireCSSLock()) {
            try {
                boolean loopAlreadyTracked;
                if (mostRecentSample == null) {
                    mostRecentSample = takeNewSample();
                } else {
                    loopAlreadyTracked = mostRecentSample.hasLoopTracker(className, methodName);
                    if (!loopAlreadyTracked) {
                        cg.addSample(mostRecentSample);
                        mostRecentSample = takeNewSample();
                    }
                }
                mostRecentSample.updateLoopTracker(className, methodName, 1);
            } finally {
                freeCSSLock();
            }
        }
    }

    /**
     * Sets only what the capture mode asks for, either block, wait and CPU or just block and wait;
     * any other mode leaves the target untouched.
     */
    public void populateCpuTime(BlockAndWaitTimeSettable sample) {
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            threadManagementBeanProvider.setBlockWaitAndCpuTime(context.getOwnerThread(), sample);
        } else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            threadManagementBeanProvider.setBlockAndWaitTime(context.getOwnerThread(), sample);
        }
    }

    /**
     * Captures the owner thread's stack cut at the context's root node anchors, stamps the sample
     * with the time taken before capture, sets CPU, block and wait values per capture mode with
     * zeros for modes that capture none, and hands it the queued resource waits.
     */
    private CallStackSample takeNewSample() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("takeNewSample() called for %s", this.toString()));
        }
        final long beforeSampleTime = ClockUtils.getCurrentTime();
        final StackTraceElement[] stackTrackElements =
                ThreadUtil.getStackTrace(context, context.isRequiresAsyncRootNodeInCallGraph(), context.getClassNameAnchorForCustomRootNodeInCallGraph(),
                        context.getMethodNameAnchorForCustomRootNodeInCallGraph(), context.getRootNodeEntryClass(),
                        context.getRootNodeEntryMethod());
        if (debug) {
            final long afterSampleTime = ClockUtils.getCurrentTime();
            trackTimeTakenToSample(beforeSampleTime, afterSampleTime);
        }
        CallStackSample sample = new CallStackSample(beforeSampleTime, stackTrackElements);
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU) {
            threadManagementBeanProvider.setBlockWaitAndCpuTime(context.getOwnerThread(), sample);
        } else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT) {
            threadManagementBeanProvider.setBlockAndWaitTime(context.getOwnerThread(), sample);
        } else {
            sample.setBlockWaitAndCpuTimestamps(0, 0, 0);
        }
        sample.offer(pendingResourceDelayList);
        return sample;
    }

    /**
     * Accumulates the difference in milliseconds truncated to int and counts the sample; callers
     * invoke it only when debug is on.
     */
    public void trackTimeTakenToSample(long beforeSampleTime, long afterSampleTime) {
        int time = (int) (afterSampleTime - beforeSampleTime);
        timeTakenToSample.getAndAdd(time);
        totalSamples.incrementAndGet();
    }

    /**
     * After threshold samples, for example 5, the schedule is cancelled and recreated at twice the
     * interval, so 10 ms becomes 20 ms and then 40 ms; delegated samplers keep counting but never
     * change their own interval. A threshold of zero or less makes the condition true on each
     * call.
     */
    private void adjustSamplingFrequency() {
        nSamplesSinceLastFreqChange++;

        if (delegateToCoalescedSampler) {
        	return;
        }
        
        if (nSamplesSinceLastFreqChange >= snapshotService.getAdaptiveSamplingSnapshotThreshold() && future != null) {
            // Cancelled without interrupting, since this code may itself be running inside the
            // scheduled task.
            future.cancel(false);
            samplingInterval = SAMPLE_INTERVAL_FACTOR * samplingInterval;
            scheduleSampling(this, samplingInterval, samplingInterval, AgentTimeUnit.MILLISECONDS);
            nSamplesSinceLastFreqChange = 0;
            // Restarting the tracker first folds the time spent at the old interval into the
            // expected count before the new interval applies.
            qualityTracker.start(samplingInterval, isPaused());
        }
    }

    /**
     * Stores the returned handle in future as a side effect, so stopScheduledTask and the liveness
     * log see the latest schedule; a null return means the scheduler did not accept the task.
     */
    private IAgentScheduledFuture scheduleSampling(IAgentRunnable runnable, long initialDelay, long period, AgentTimeUnit unit) {
        future = scheduler.scheduleWithFixedDelay(runnable, initialDelay, period, unit);
        if (future == null && debug) {
            logger.debug(String.format("Unable to schedule CallStackSampler %s", this));
        }
        return future;
    }

    /**
     * Only the first caller flips stopped and does the teardown, returning true; later callers get
     * false, which prepareFinishSampling uses to run its final steps once.
     */
    private boolean stopScheduledTask() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("stopScheduledTask() called for %s", this.toString()));
        }
        if (stopped.compareAndSet(false, true)) {
            if (future != null) {
                future.cancel(false);
                scheduler.remove(this);
                clear();
            } else if (delegateToCoalescedSampler && coalescableCSS.get() != null) {
                coalescableCSS.get().removeSampler(this, scheduler);
            }
            qualityTracker.stop();
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler is stopped by stopScheduledTask()", this));
            }
            return true;
        } else {
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler.stopScheduledTask() is called but is already stopped", this));
            }
            return false;
        }
    }

    private void clear() {
        future = null;
    }

    private boolean isAborted() {
        return aborted.get();
    }

    /**
     * The abort flag is set before stopping so that concurrent entry points checking isAborted
     * return before touching the generator.
     */
    public void forceAbort() {
        if (debug) {
            logger.debug(String.format("\n%s\nCallStackSampler.forceAbort() is called", this));
        }
        aborted.set(true);
        stopScheduledTask();
    }

    private boolean isStopped() {
        return stopped.get();
    }

    public boolean isPaused() {
        return paused.get();
    }

    /**
     * Each call overwrites the pause time and the block, wait and CPU baseline, so a second pause
     * without a resume moves the exit-call sample's timestamp to the later pause.
     */
    public void pauseSampling() {
        if (debug) {
            logger.debug(String.format("\n%s\nCallStackSampler.pauseSampling() is called", this));
        }
        paused.set(true);
        pauseTime.set(ClockUtils.getCurrentTime());

        populateCpuTime(blockAndWaitTimeHolder);
        qualityTracker.stop();
    }

    /**
     * The compare-and-set makes resume a no-op when not paused, so repeated resumes do not restart
     * the quality tracker or clear the baseline again.
     */
    public void resumeSampling() {
        if (debug) {
            logger.debug(String.format("\n%s\nCallStackSampler.resumeSampling() is called", this));
        }
        if (!paused.compareAndSet(true, false)) {
            return;
        }

        blockAndWaitTimeHolder.clear();
        pauseTime.set(0);
        qualityTracker.resume();
    }
    
    /**
     * Setting the hard flag before pausing means any run() that sees the pause also sees the hard
     * flag and does not auto-resume.
     */
    public void pauseSamplingHard() {
    	pausedHard.set(true);
    	pauseSampling();
    }
    
    /**
     * Clears the plain pause first, then the hard flag, so run() cannot observe a hard pause
     * lifted while the plain pause remains.
     */
    public void resumeSamplingHard() {
    	resumeSampling();
    	pausedHard.set(false);
    }

    public boolean isEnoughSamplesTaken()
    {
    	return qualityTracker.isEnoughSamplesTaken();
    }


    /**
     * Pauses so callbacks stop accepting samples, stops the schedule, and only if this call did
     * the stopping flushes the held sample and adds a final sample through addLastSample.
     */
    public void prepareFinishSampling() {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("prepareFinishSampling() called for %s", this));
        }
        pauseSampling();

        final CallGraphGenerator cg = this.callGraphGenerator;
        if (cg == null || isAborted()) {
            return;
        }

        if (!stopScheduledTask()) {
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler.prepareFinishSampling() is called, but task already stopped", this));
            }
            return;
        } else {
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler.prepareFinishSampling() is called, and has stopped task", this));
            }

            if (acquireCSSLock()) {
                try {
                    if (mostRecentSample != null) {
                        cg.addSample(mostRecentSample);
                        mostRecentSample = null;

                        if (debug) {
                            logger.debug(String.format("\n%s\nCallStackSampler.prepareFinishSampling() has added mostRecentSample", this));
                        }
                    }
                    final CallStackSample lastSample = takeNewSample();
                    cg.addLastSample(lastSample);

                    if (debug) {
                        logger.debug(String.format("\n%s\nCallStackSampler.prepareFinishSampling() has added last sample", this));
                    }
                } finally {
                    freeCSSLock();
                }
            }
        }
    }

    /**
     * An aborted sampler only logs and leaves the generator unfinished; otherwise final steps run
     * if still needed, the snapshot is marked for deletion when the eligibility check fails, and
     * the generator is finished and then released.
     */
    public void finishSampling(Snapshot snapshot) {
        if (debug) {
            logger.debug(String.format("\n%s\nCallStackSampler.finishSampling() has been called", this));
        }
        if (isAborted()) {
            logger.warn("BT: " + StringOperations.defaultIfEmpty(context.getTransactionName(), "") + " ~ The sampler was aborted because of max number of call element limit reached");
            return;
        }
        if (!isStopped()) {
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler.finishSampling() is calling prepareFinishSampling()", this));
            }
            prepareFinishSampling();
        } else {
            if (debug) {
                logger.debug(String.format("\n%s\nCallStackSampler.finishSampling() call to isStopped() returned true", this));
            }
        }

        try {
            boolean isEligible = snapshot.getEligibilityEvaluator().checkIfEligible(snapshot.getTimeTaken(), snapshot.isErrorOccurred());
            snapshot.setMarkedForDelete(!isEligible);
            callGraphGenerator.finish();
        } finally {
            if (debug) {
                logger.debug(
                        context.getTransaction() + " Tx Time [" + snapshot.getTimeTaken() + "]"
                                + ", Total samples [" + totalSamples + "]"
                                + ", Sample time [" + timeTakenToSample + "]"
                                + ", Interval [" + samplingInterval + "]"
                                + ", " + (adaptiveSampling ? "adaptive" : "static") + " sampling"
                                + ", " + (slowInflightRequest ? "slowInflight" : "periodic"));
            }
            // Cleared in finally so that later calls on every entry point return early, even when
            // the eligibility check or finish throws.
            callGraphGenerator = null;
        }
    }


    /**
     * @param avgRespTime in milliseconds.
     * @param baseFreq in milliseconds
     * @return starting frequency in milliseconds
     */
    private int calculateAdaptiveSamplingStartInterval(int avgRespTime, int baseFreq) {
        // With base 10 and threshold 5, the first bucket is 50 ms; a 200 ms average exceeds it, so
        // the interval becomes 20 and the bucket grows to 150, then 40 and 350, where the loop
        // stops and 40 is returned. A threshold of zero or less returns the base unchanged.
        baseFreq = preventInvalidInterval(baseFreq);
        final int freqDoublingThreshold = snapshotService.getAdaptiveSamplingSnapshotThreshold();

        // double the interval for each bucket of freq * threshold the average response time exceeds
        int freq = baseFreq;
        int bucket = freq * freqDoublingThreshold;
        while (freqDoublingThreshold > 0 && avgRespTime > bucket) {
            freq *= SAMPLE_INTERVAL_FACTOR;
            bucket += freq * freqDoublingThreshold;
        }
        return freq;
    }


    public boolean shouldLogIfStillAlive() {
        return true;
    }

    /**
     * Reports whole seconds since the last run; a missing future is also reported for samplers
     * that delegate to the coalesced sampler, since they never hold one.
     */
    public String getLogStringIfStillAlive() {
        final StringBuilder sb = new StringBuilder(this.toString());
        if (timeOfLastRun >0) {
            sb.append(String.format("\nLast ran %d seconds ago", (ClockUtils.getCurrentTime() - timeOfLastRun) / 1000));
        }
        if (future == null) {
            sb.append("\nCallStackSampler is no longer scheduled to run");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("CallStackSampler [%s]: samplerID = [%d] [%s]  ",
                super.toString(),
                samplerID,
                callGraphGenerator != null? callGraphGenerator.toString() : "null CallGraphGenerator"
        );
    }

    public QualityTracker getQualityTracker()
    {
        return qualityTracker;
    }

    /**
     * Estimates sampling quality: expected samples grow by active time divided by the current
     * interval across each active period, where a start time of 0 marks the tracker as inactive,
     * while requested and declined samples are counted as they happen.
     */
    public static class QualityTracker
    {
        enum SnapshotDropReason {
        	CALLGRAPH_GEN_LIMIT,
        	SNAPSHOT_COUNT_TRACKER_LIMIT,
        	SNAPSHOT_STOPPED;
        }
 
        int currFreq;
        long startTime;

        volatile int nSamplesExpected = 0;
        volatile int nSamplesRequested = 0;
        volatile int nSamplesDeclined = 0;
        /**
         * One counter per drop reason, indexed by the enum's ordinal.
         */
        int[] declineFreq = new int[EnumHelper.getValuesCount(SnapshotDropReason.class)];

        public QualityTracker() {
            reset();
        }

        /**
         * Folds any running period into the expected count before switching frequency; a paused
         * sampler leaves the start time unset so no time accrues until resume.
         */
        void start(int freq, boolean isPaused) {
            adjustExpectedSamplesCount();
            currFreq = freq;
            if( !isPaused ) {
                startTime = ClockUtils.getCurrentTime();
            }
        }
        
        public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

        /**
         * A non-zero start time here means resume came without a preceding stop, which is logged
         * and then overwritten.
         */
        void resume() {
            if( startTime != 0 ) {
                logger.info("CallStackSampler order of stop() and resume() got messed up.");
            }
            startTime = ClockUtils.getCurrentTime();
        }

        /**
         * With 1000 ms active at a 200 ms interval, 5 samples are added to the expected count;
         * nothing is added while inactive.
         */
        private void adjustExpectedSamplesCount() {
            if( startTime > 0 ) {
                long now = ClockUtils.getCurrentTime();
                long activeTime = now - startTime;
                nSamplesExpected += activeTime / currFreq;
            }
        }

        void stop() {
            adjustExpectedSamplesCount();
            reset();
        }

        private void reset() {
            startTime = 0;
        }

        private void sample(boolean accepted) {
            nSamplesRequested++;
            if (!accepted) {
                nSamplesDeclined++;
            }
        }

        void sampleDropped(SnapshotDropReason dropReason) {
            sample(false);
            declineFreq[EnumHelper.getOrdinal(dropReason)]++;
        }

        void sampleAccepted() {
            sample(true);
        }

        /**
         * Enough means at least 60% of requested samples were accepted and at least 80% of the
         * expected count was reached, so 45 requested with 5 declined and 50 expected gives 40,
         * which meets both 27 and 40.
         */
        boolean isEnoughSamplesTaken() {
            int nSamplesTaken = nSamplesRequested - nSamplesDeclined;

            if( logger.isDebugEnabled() ) {
                logger.debug(
                        "samples - requested [" + nSamplesRequested + "] declined [" + nSamplesDeclined + "]"
                        + " cg-Limit [" + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.CALLGRAPH_GEN_LIMIT)] + "]"
                        + " countTrack-Limit [" + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT)] + "]"
                        + " after-Stopped [" + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.SNAPSHOT_STOPPED)] + "]"
                        + " expected [" + nSamplesExpected + "] @ " + currFreq + " ms."
                );
            }

            return (nSamplesTaken >= 0.6*nSamplesRequested && nSamplesTaken >= 0.8*nSamplesExpected);
        }

        public String getQualityString()
        {
            return
                    "expected: " + nSamplesExpected +
                    " requested: " + nSamplesRequested +
                    " declined: " + nSamplesDeclined +
                    " cg-Limit: " + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.CALLGRAPH_GEN_LIMIT)] +
                    " countTrack-Limit: " + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT)] +
                    " after-Stopped: " + declineFreq[EnumHelper.getOrdinal(SnapshotDropReason.SNAPSHOT_STOPPED)] +
                    " @ " + currFreq + " ms.";
        }
    }
    /**
     * Holds the block, wait and CPU values captured when sampling paused, so the exit-call sample
     * taken on resume carries the values from the start of the call.
     */
    private static class BlockAndWaitTimeBeforePause implements BlockAndWaitTimeSettable
    {
        private long blockTimestamp = 0;
        private long waitTimestamp = 0;
        private long cpuTimestamp = 0;

        public void setBlockWaitAndCpuTimestamps(long blockTimestamp, long waitTimestamp, long cpuTimestamp) {
            this.blockTimestamp = blockTimestamp;
            this.waitTimestamp = waitTimestamp;
            this.cpuTimestamp = cpuTimestamp;    
        }

        public void setOnCallStackSample(CallStackSample sample)
        {
            sample.setBlockWaitAndCpuTimestamps(blockTimestamp, waitTimestamp, cpuTimestamp);
        }

        /**
         * Resets block and wait values when sampling resumes; the CPU value is kept.
         */
        public void clear() {
            waitTimestamp = 0;
            blockTimestamp = 0;
        }
    }

    public ICurrentTransactionContext getContext() {
        return context;
    }

    private boolean acquireCSSLock() {
        return acquireCSSLock(TIMEOUT_MICROSECONDS_TO_AVOID_DEADLOCK);
    }

    /**
     * A positive timeout waits up to that many microseconds, while zero or less waits without
     * limit; an interrupt or timeout returns false after a warning, and with debug on the owner's
     * stack is logged to help find who holds the lock.
     */
    boolean acquireCSSLock(long timeout) {
        boolean acquiredLock = false;
        if(logger.isTraceEnabled()) {
        	logger.trace(String.format("Attempting to acquire CSS Lock for %s", this));
        }
        try {
            if (timeout > 0) {
                acquiredLock = cssLock.tryLock(timeout, TimeUnit.MICROSECONDS);
            } else {
                cssLock.acquireLock();
                acquiredLock = true;
            }
        } catch (InterruptedException e) {
            logger.warn("Sampler interrupted trying to acquire CSS Lock " + this);
        }

        if (!acquiredLock) {
            logger.warn(String.format("Unable to acquire CSS Lock for %s", this));
            if (logger.isDebugEnabled()) {
                String owningStackTrace = cssLock.getCallStackForOwningThread();
                if (owningStackTrace != null) {
                    logger.debug(owningStackTrace);
                } else {
                    logger.debug("Unable to determine owning thread");
                }
            }
        } else if (logger.isTraceEnabled()) {
        	logger.trace(String.format("Acquired CSS Lock for %s", this));
        }

        return acquiredLock;
    }

    /**
     * Callers call this only in a finally block after acquireCSSLock returned true.
     */
    void freeCSSLock() {
        cssLock.unlock();
        if(logger.isTraceEnabled()) {
        	logger.trace(String.format("Released CSS Lock for %s", this));
        }
    }

    public long getSamplerID() {
        return samplerID;
    }

    public Snapshot.CpuTimeCapture getCpuTimeCapture() {
        return cpuTimeCapture;
    }

    private SnapshotResourceDelay createSnapshotResourceDelayHolder(IResource resourceWaitedOn, long timeWaitStarted, long waitTime) {
        return new SnapshotResourceDelay(resourceWaitedOn, timeWaitStarted, waitTime);
    }

    /**
     * Queues a positive resource wait and immediately takes a sample so the wait is attached to a
     * sample near its end; if the lock times out the wait is dropped.
     */
    public void addDelayForResource(IResource resource, long timeWaitStarted, long waitTime) {
        if (waitTime <= 0) {
            return;
        }

        if(!acquireCSSLock()) {
            return;
        }

        try {
        	pendingResourceDelayList.offer(createSnapshotResourceDelayHolder(resource, timeWaitStarted, waitTime));
			if(delegateToCoalescedSampler) {
				takeCoalescedSample();
			} else {
				// Called while this thread already holds cssLock, and run() takes it again before
				// sampling.
				run();
			}
        } finally {
            freeCSSLock();
        }
    }

    /**
     * Runs the same gating and handling as a coalesced callback, with the lock already held by
     * addDelayForResource as handleCallStackSample expects.
     */
    private void takeCoalescedSample() {
    	if (canTakeSample()) {
			final CallStackSample callStackSample = takeNewSample();
			if(callStackSample!=null) {
				handleCallStackSample(callStackSample);
			}
    	}		
    }

	public CallStackSample getMostRecentSample() {
		
		return mostRecentSample;
	}
}
