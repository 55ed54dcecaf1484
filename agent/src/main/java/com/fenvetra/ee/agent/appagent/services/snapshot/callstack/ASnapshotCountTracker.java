/*
 * Abstract base for deciding whether a new call-graph snapshot may start under per-minute limits.
 * Subclasses keep the actual counters through the boolean-flag overloads of `markSnapshotStarted`,
 * `markSnapshotEnded` and `isWithinLimits`, plus `resetPerMinuteCounters` and `resetAll`. The
 * final context-based methods derive a "new from root" flag (the transaction is not continuing)
 * and a "forced" flag, then delegate to those overloads. `start()` schedules two fixed-rate tasks:
 * every 60 s one clears the per-minute state, and every 900 s another re-arms event sending.
 * Failed limit checks are tallied per distinct minute by `LimitReachedEventTracker`, which sends
 * at most one diagnostic event until the 900 s task re-arms it.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;

public abstract class ASnapshotCountTracker implements ISnapshotCountTracker {

    private static IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.snapshot.ASnapshotCountTracker");
        
    /**
     * Built in the constructor but only scheduled by `start()`. The two task objects are reused
     * across start/stop cycles.
     */
    private final QuarterHourlyResetSendEventTask resetSendEventTask;
    private final MinutelyResetCountersTask resetCountersTask;
    protected final IAgentScheduledExecutorService scheduler;
    protected final ITransactionSnapshotService snapshotService;
    protected final IEventGenerationService eventService;
    /**
     * Receives `this` while the constructor is still running. It only stores the reference and
     * uses it later, when an event is built.
     */
    private final LimitReachedEventTracker limitReachedEventTracker;
    /**
     * Filled by `scheduleTask` and emptied by `stop()`, so after a stop it holds nothing.
     * `start()` and `stop()` both touch it under the object's monitor.
     */
    private final List<IAgentScheduledFuture> taskFutures = new ArrayList<IAgentScheduledFuture>();

    /**
     * Used both as the event-window length (15 × 60 = 900 s when scheduled) and as the minute
     * count printed in the event message.
     */
    private static final int LIMIT_CHECK_EVENT_PERIOD_IN_MIN = 15;
    private static final int LIMIT_CHECK_COUNTER_PERIOD_IN_SEC = 60;
    private static final long SECONDS_IN_MINUTE = 60L;    
    
    //snapshotSchedulerCapacityReached is set to true when snapshot scheduler has reached its bounded capacity and cannot
    //take any more snapshots.
    private final IAgentAtomicBoolean snapshotSchedulerCapacityReached = new AgentAtomicBooleanImpl();

    public ASnapshotCountTracker(IAgentScheduledExecutorService scheduler, ITransactionSnapshotService snapshotService, IEventGenerationService eventService) {
        limitReachedEventTracker = new LimitReachedEventTracker(eventService, this);
        resetCountersTask = new MinutelyResetCountersTask(this);
        resetSendEventTask = new QuarterHourlyResetSendEventTask(this);
        
        this.scheduler = scheduler;
        this.snapshotService = snapshotService;
        this.eventService = eventService;
    }

    /**
     * <p>
     * Starts background tasks to check and reset the snapshot limits.
     * </p>
     */
    public synchronized void start() {
        // `scheduleTask` uses the period as the initial delay too, so the first per-minute reset
        // happens 60 s after `start()`, not immediately.
        this.scheduleTask(resetCountersTask, LIMIT_CHECK_COUNTER_PERIOD_IN_SEC, AgentTimeUnit.SECONDS);
        // 15 × 60L = 900 seconds, which is passed as both the initial delay and the period.
        this.scheduleTask(resetSendEventTask, LIMIT_CHECK_EVENT_PERIOD_IN_MIN * SECONDS_IN_MINUTE,
                AgentTimeUnit.SECONDS);
    }

    /**
     * Stops the tasks started by this tracker.
     */
    public synchronized void stop() {
        for (IAgentScheduledFuture future : this.taskFutures) {
            // `true` lets a reset task that is running at that moment be interrupted.
            future.cancel(true);
        }
        this.taskFutures.clear();

        if (logger.isDebugEnabled()) {
            logger.debug("Stopped tasks running as part of " + ReflectionUtilityCommon.getClassSimpleName(this.getClass()));
        }
    }

    @Override
    public final void markSnapshotStarted(ICurrentTransactionContext snapshotContext) {
        // A continuing transaction is one picked up from an upstream tier, so only non-continuing
        // ones count as new snapshots started at the root.
        boolean isNewTransactionSnapshotFromRoot = !(snapshotContext.isContinuingTransaction());
        boolean isSnapshotForced = snapshotContext.mustTakeSnapshot();
        markSnapshotStarted(isNewTransactionSnapshotFromRoot, isSnapshotForced);
    }
    
    @Override
    public final void markSnapshotEnded(ICurrentTransactionContext snapshotContext) {
        boolean isNewTransactionSnapshotFromRoot = !(snapshotContext.isContinuingTransaction());
        markSnapshotEnded(isNewTransactionSnapshotFromRoot);
    }
    
    public abstract void markSnapshotStarted(boolean isNewTransactionSnapshotFromRoot, boolean isSnapshotforced);
    
    public abstract void markSnapshotEnded(boolean isNewTransactionSnapshotFromRoot);

    @Override
    public abstract int getInFlightSnapshotCount();

    @Override
    public final boolean isWithinLimits(ICurrentTransactionContext snapshotContext) {

        // The capacity check comes first and returns false without calling `markLimitReached`.
        // Rejections caused by capacity are therefore neither counted per minute nor reported in
        // an event.
        if(snapshotSchedulerCapacityReached.get()){
            logger.debug("SnapshotCountTracker is over limit due to snapshot scheduler reaching its bounded capacity");
            return false;
        }
        boolean isNewTransactionSnapshotFromRoot = !(snapshotContext.isContinuingTransaction());
        boolean isSnapshotForced = snapshotContext.mustTakeSnapshot();
        boolean isWithinLimit = isWithinLimits(isNewTransactionSnapshotFromRoot, isSnapshotForced, snapshotContext);
        if (!isWithinLimit) {
            // Called on every rejection. The minute is tallied only once, and an event is sent
            // only if none has gone out since the last 900 s re-arm.
            this.limitReachedEventTracker.markLimitReached();
            if (logger.isDebugEnabled()) {
                logger.debug("Global snapshot limit reached for this minute, not starting snapshots. " + this);
            }
        }
        return isWithinLimit;
    }
    
    @Override
    public void setIsCapacityReached(boolean val){
        // The flag stays as set until this is called again. `reset()` in this class does not clear
        // it, and no scheduled task does either.
        this.snapshotSchedulerCapacityReached.set(val);
        logger.debug("Setting SanpshotCountTracker limit since snapshot scheduler has reached its bounded capacity");
    }

    public abstract boolean isWithinLimits(boolean isNewTransactionSnapshotFromRoot, boolean isSnapshotForced, ICurrentTransactionContext snapshotContext);


    @Override
    public abstract boolean canTakeSample();

    @Override
    public final void reset() {
        // Clears the event tracker (flag, minute count, sent flag) before the subclass counters,
        // so an event built afterwards starts from zero.
        this.limitReachedEventTracker.reset();
        resetAll();
    }

    @Override
    public abstract ISnapshotCountTracker switchStyle();

    protected abstract void resetAll();

    protected abstract void resetPerMinuteCounters();

    public IAgentScheduledFuture scheduleTask(IAgentRunnable task, long period, AgentTimeUnit timeUnit) {
        // Initial delay equals the period; the returned future is kept so `stop()` can cancel it.
        IAgentScheduledFuture future = scheduler.scheduleAtFixedRate(task, period, period, timeUnit);
        taskFutures.add(future);
        return future;
    }

    static class QuarterHourlyResetSendEventTask implements IAgentRunnable {
        private final ASnapshotCountTracker tracker;

        QuarterHourlyResetSendEventTask(ASnapshotCountTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void run() {
            // Only re-arms sending. The next limit hit after this builds a new event from the
            // minute count gathered so far.
            this.tracker.limitReachedEventTracker.resetEventSentFlag();
        }
    }

    static class MinutelyResetCountersTask implements IAgentRunnable {

        private final ASnapshotCountTracker tracker;

        MinutelyResetCountersTask(ASnapshotCountTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void run() {
            // Clearing the flag first lets the next rejection in the new minute add one to the
            // minute count. The subclass then clears its own per-minute counters.
            this.tracker.limitReachedEventTracker.resetPerMinuteLimitCounter();
            this.tracker.resetPerMinuteCounters();
        }
    }

    static class LimitReachedEventTracker {

        /**
         * Counts distinct minutes that had at least one rejection since the last event was sent,
         * not individual rejections.
         */
        private final IAgentAtomicInteger nMinLimitsReached = new AgentAtomicIntegerImpl(0);
        private final IAgentAtomicBoolean hasReachedLimitInThisMinute = new AgentAtomicBooleanImpl(false);
        private volatile boolean isEventSent = false;
        private final IEventGenerationService eventService;
        private final ASnapshotCountTracker snapshotCountTracker;

        LimitReachedEventTracker(IEventGenerationService eventService, ASnapshotCountTracker snapshotCountTracker) {
            this.eventService = eventService;
            this.snapshotCountTracker = snapshotCountTracker;
        }

        public void markLimitReached() {
            // only count this if we are in a new minute & its the 1st time
            if (!this.hasReachedLimitInThisMinute.get() && !this.hasReachedLimitInThisMinute.getAndSet(true)) {
                this.nMinLimitsReached.incrementAndGet();
            }
            sendEvent();
        }

        public void resetPerMinuteLimitCounter() {
            this.hasReachedLimitInThisMinute.set(false);
        }

        public void resetEventSentFlag() {
            this.isEventSent = false;
        }

        public void reset() {
            this.hasReachedLimitInThisMinute.set(false);
            this.nMinLimitsReached.set(0);
            this.isEventSent = false;
        }

        private void sendEvent() {
            if (!this.isEventSent) {
                // Example: the first hit after start makes the count 1, and an event reporting 1
                // is sent, resetting the count to 0. Hits in three later minutes raise it to 3.
                // After the 900 s re-arm, a hit in a new minute raises it to 4 and sends "4
                // times".
                int fifteenMinCount = this.nMinLimitsReached.get();
                this.nMinLimitsReached.set(0);
                this.isEventSent = true;

                // Appends the tracker's `toString()` so the message carries the subclass's current
                // counter state.
                String msg = "Global callgraph limit reached " + fifteenMinCount + " times in last " + LIMIT_CHECK_EVENT_PERIOD_IN_MIN + " minutes. Limit trackers for current minute: "
                        + this.snapshotCountTracker;

                // Uses INFO severity and the current clock time. The fourth argument is left null,
                // and the subtype set below tags the event as a snapshot-counter report.
                AgentEventData snapshotCounterStatus = new AgentEventData(ClockUtils.getCurrentTime(),
                        NotificationSeverity.INFO, EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS, null, msg);
                snapshotCounterStatus.setSubType("SNAPSHOT_COUNTER");
                this.eventService.addApplicationEvent(snapshotCounterStatus);
                logger.info(msg);
            }
        }
    }
}
