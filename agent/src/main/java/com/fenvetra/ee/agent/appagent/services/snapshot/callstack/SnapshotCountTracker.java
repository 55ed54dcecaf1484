/*
 * Tracks how many transaction snapshots are running and how many started in the current minute,
 * and uses those counts to decide whether a new snapshot or a sample may begin.
 * markSnapshotStarted and markSnapshotEnded keep the counts, while isWithinLimits and
 * canTakeSample only read them. The task that start schedules clears the half-second sample count
 * every 500 ms. resetPerMinuteCounters drains the per-minute counters into
 * SnapshotCounterReporter, which keeps one slot per minute and sends a diagnostic event when its
 * slots fill, if any of those minutes hit a limit. The counters are atomics, so none of these
 * paths takes a lock.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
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
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds method's pertaining to snapshot count
 */
public class SnapshotCountTracker extends ASnapshotCountTracker
{
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotCountTracker");

    /**
     * isWithinLimits checks this so that no non-forced snapshot starts while its queue is at its
     * limit; toString also reports its queue byte size.
     */
    protected final RequestSegmentDataReporter rsdReporter;

    // counters
    protected final IAgentAtomicInteger nTotalSnapshotsNow = new AgentAtomicIntegerImpl(0);
    /**
     * Counts originating snapshots now in flight; it rises and falls together with
     * nTotalSnapshotsNow, which counts every snapshot in flight.
     */
    private final IAgentAtomicInteger nOrigSnapshotsNow = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicInteger nOrigSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    protected final IAgentAtomicInteger nContinuingSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    /**
     * Counts samples granted since the half-second task last ran. The next field counts samples
     * granted since the last per-minute reset.
     */
    private final IAgentAtomicInteger nSampleThisHalfSecond = new AgentAtomicIntegerImpl(0);
    private final IAgentAtomicInteger nSampleThisMinute = new AgentAtomicIntegerImpl(0);

    /**
     * Milliseconds between runs of the half-second reset task, which matches the half-second
     * sample limit.
     */
    private static final int PERIOD = 500;
    private final HalfSecondResetSampleCountTask resetSampleCountTask;
    /**
     * Only forced requests check this counter, and resetPerMinuteCounters clears it, but resetAll
     * does not.
     */
    protected final IAgentAtomicInteger nForcedSnapshotsStartedThisMin = new AgentAtomicIntegerImpl(0);
    /**
     * Counts every snapshot started this minute of any kind; it feeds the minute report but no
     * limit check.
     */
    private final IAgentAtomicInteger nTotalSnapshotsThisMinute = new AgentAtomicIntegerImpl(0);
    /**
     * Set when a sample or a snapshot is refused in the current minute. resetPerMinuteCounters
     * reads and clears it to decide whether that minute's numbers are kept.
     */
    private final IAgentAtomicBoolean sampleLimitHitThisMin = new AgentAtomicBooleanImpl();
    protected final IAgentAtomicBoolean snapLimitHitThisMin = new AgentAtomicBooleanImpl();
    private final SnapshotCounterReporter snapReporter;

    /**
     * The half-second task holds a reference back to this tracker. Nothing is scheduled until
     * start runs.
     */
    public SnapshotCountTracker(IAgentScheduledExecutorService scheduler,
                                RequestSegmentDataReporter rsdReporter,
                                ITransactionSnapshotService snapshotService,
                                IEventGenerationService eventService)
    {
        super(scheduler, snapshotService, eventService);
        this.rsdReporter = rsdReporter;
        this.resetSampleCountTask = new HalfSecondResetSampleCountTask(this);
        this.snapReporter = new SnapshotCounterReporter(eventService);

    }

    /**
     * The superclass starts first, then the half-second reset is scheduled. The method is
     * synchronized, so concurrent start calls run one at a time.
     */
    public synchronized void start()
    {
        super.start();
        scheduleTask(resetSampleCountTask, PERIOD, AgentTimeUnit.MILLISECONDS);
    }

    // code invoking methods below will be quick
    // most just increment a counter without getting into obtaining a lock

    /**
     * Record that a snapshot has been started.
     *
     * @param isOriginating
     * @param forceSnapshot
     */
    public void markSnapshotStarted(boolean isOriginating, boolean forceSnapshot)
    {
        // The in-flight total rises for every start, forced or not, so each start needs exactly
        // one matching markSnapshotEnded to bring it back down.
        this.nTotalSnapshotsNow.incrementAndGet();
        // A forced snapshot is also counted as originating or continuing below, so it uses up that
        // budget as well.
        if (forceSnapshot)
        {
            nForcedSnapshotsStartedThisMin.incrementAndGet();
        }

        if (isOriginating)
        {
            this.nOrigSnapshotsNow.incrementAndGet();
            this.nOrigSnapshotsStartedThisMin.incrementAndGet();
        }
        else
        {
            // continuing snapshot
            this.nContinuingSnapshotsStartedThisMin.incrementAndGet();
        }
        logger.debugParams("Snapshot counts after snapshot start: {}", new Object[]{this});

        this.nTotalSnapshotsThisMinute.incrementAndGet();
    }

    /**
     * Record that a snapshot has ended. This always decrements the counter that
     * keeps track of the total number of concurrent snapshots.
     *
     * @param isOriginating
     */
    public void markSnapshotEnded(boolean isOriginating)
    {
        // isOriginating must be the value that was passed to markSnapshotStarted; otherwise
        // nOrigSnapshotsNow drifts away from the real number in flight.
        this.nTotalSnapshotsNow.decrementAndGet();
        if (isOriginating)
        {
            this.nOrigSnapshotsNow.decrementAndGet();
        }
        logger.debugParams("Snapshot counts after snapshot end: {}", new Object[]{this});
    }

    /**
     * In some cases we need to query the current number of "in-progress" snapshots.
     *
     * @return
     */
    public int getInFlightSnapshotCount()
    {
        return this.nTotalSnapshotsNow.get();
    }

    /**
     * Decides whether a snapshot may start but reserves nothing, because the counters only rise in
     * markSnapshotStarted. Two threads checking at the same moment can both be let in. Any refusal
     * of a non-forced snapshot sets snapLimitHitThisMin.
     */
    public boolean isWithinLimits(boolean isOriginating, boolean forceSnapshot, ICurrentTransactionContext context)
    {
        boolean withinLimit;
        // Dev mode skips every limit, including the cap on forced snapshots.
        if (context.isDevModeEnabled())
        {
            withinLimit = true;
        }
        else
        {
            // A forced request returns at once, so refusing a forced snapshot never sets
            // snapLimitHitThisMin.
            if (forceSnapshot)
            {
                // for forced snapshot, we only need to make sure that we don't exceed # of forced snaps/min
                return (nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute());
            }
            else
            {
                // An originating snapshot needs three things: the RSD queue below its limit, fewer
                // originating snapshots in flight than the concurrent maximum, and fewer started
                // this minute than the global per-minute maximum. For example, with a concurrent
                // maximum of 3 and 2 in flight, 2 < 3 passes.
                if (isOriginating)
                {
                    withinLimit = !rsdReporter.isQueueLimitReached() &&
                                    ((nOrigSnapshotsNow.get() < snapshotService.getMaxOriginatingConcurrentSnapshots())
                                            && nOrigSnapshotsStartedThisMin.get() < TransactionSnapshotService
                                            .getMaxSnapshotsPerMinute().get()
                                    );
                }
                else
                {
                    // Continuing snapshots share a combined budget and are compared against all
                    // snapshots in flight. For example, 5 continuing plus 3 originating gives 8,
                    // so while 8 snapshots of any kind are running, a continuing one is refused.
                    int maxConcurrentSnapshots = snapshotService.getMaxContinuingConcurrentSnapshots() +
                                                    snapshotService.getMaxOriginatingConcurrentSnapshots();
                    withinLimit = !rsdReporter.isQueueLimitReached() &&
                                    ((nTotalSnapshotsNow.get() < maxConcurrentSnapshots)
                                            && nContinuingSnapshotsStartedThisMin.get() <
                                            snapshotService.getMaxContinuingSnapshotsPerMinute());
                    if (!withinLimit)
                    {
                        // The log shows the queue check and the concurrency check but not the
                        // per-minute continuing count.
                        logger.debugParams(
                                "Not allowing a continuing snap to start: rsdQueueAtLimit: {} nTotalSnapshotsNow < maxConcurrentSnapshots : {} < {} ?, requestId: {}, callchain: {}"
                                , new Object[]{rsdReporter.isQueueLimitReached(), nTotalSnapshotsNow.get(), maxConcurrentSnapshots,
                                context.getRequestGUID(), context.getCallerComponentList()});
                    }
                }
            }
        }
        // The flag only ever changes from false to true here. It stays set until
        // resetPerMinuteCounters or resetAll clears it.
        if(!withinLimit && !snapLimitHitThisMin.get())
        {
            snapLimitHitThisMin.set(true);
        }
        return withinLimit;
    }

    /**
     * Grants a sample only if both the half-second count and the minute count are below their
     * maxima, and counts the sample as taken when it is granted.
     */
    public boolean canTakeSample()
    {
        int maxSamplesPerHalfSecond = TransactionSnapshotService.getMaxSamplesPerHalfSecond();
        int maxSamplesPerMinute = TransactionSnapshotService.getMaxSamplesPerMinute();
        // The plain reads reject quickly once a limit is reached. The increments then claim the
        // slot, and checking their results with <= catches threads that passed the reads at the
        // same time. Because && short-circuits, a counter rises only if every earlier test passed.
        // Example: with a half-second maximum of 2, the first two calls raise the count to 1 and
        // 2, and a third sees 2 < 2 fail until the 500 ms task resets it.
        boolean canTakeSample =
                nSampleThisHalfSecond.get() < maxSamplesPerHalfSecond &&
                        nSampleThisMinute.get() < maxSamplesPerMinute &&
                        nSampleThisMinute.incrementAndGet() <= maxSamplesPerMinute &&
                        nSampleThisHalfSecond.incrementAndGet() <= maxSamplesPerHalfSecond;
        if (!canTakeSample)
        {
            if(!sampleLimitHitThisMin.get())
            {
                sampleLimitHitThisMin.set(true);
            }
            logger.debugParams(
                    "nSampleThisHalfSecond < maxSamplesPerHalfSecond {} < {} ? , nSampleThisMinute < maxSamplesPerMinute {} < {} ?"
                    , new Object[]{nSampleThisHalfSecond.get(), maxSamplesPerHalfSecond, nSampleThisMinute.get(), maxSamplesPerMinute}
            );
        }
        return canTakeSample;
    }

    // clear all counters
    protected void resetAll()
    {
        // Zeroes the in-flight counts as well as the per-minute ones, so snapshots still running
        // at that point are no longer counted. snapReporter.reset then throws away any minute
        // slots not yet reported.
        nSampleThisHalfSecond.set(0);
        this.nOrigSnapshotsNow.set(0);
        this.nTotalSnapshotsNow.set(0);
        this.nOrigSnapshotsStartedThisMin.set(0);
        this.nContinuingSnapshotsStartedThisMin.set(0);
        this.nTotalSnapshotsThisMinute.set(0);
        snapReporter.reset();
        sampleLimitHitThisMin.set(false);
        snapLimitHitThisMin.set(false);

    }

    // clear only per minute counters
    protected void resetPerMinuteCounters()
    {
        // getAndSet reads and clears in one atomic step, so a start that lands between the read
        // and the clear counts toward the next minute instead of being lost.
        int numOfOrigSnapsThisMin = nOrigSnapshotsStartedThisMin.getAndSet(0);
        int numOfContinuingSnapsThisMin = nContinuingSnapshotsStartedThisMin.getAndSet(0);
        logger.debugParams("nForcedSnapshotsStartedThisMin: {}", new Object[]{nForcedSnapshotsStartedThisMin.get()});
        int numOfForcedSnapsThisMin = nForcedSnapshotsStartedThisMin.getAndSet(0);
        int numOfSamplesThisMin = nSampleThisMinute.getAndSet(0);
        int numOfSnapsThisMin = nTotalSnapshotsThisMinute.getAndSet(0);

        // The two limit flags are read and cleared in the same call, so each report says whether a
        // limit was hit during the minute that just ended.
        snapReporter.reportMinuteNumbers(
                numOfOrigSnapsThisMin,
                numOfContinuingSnapsThisMin,
                numOfForcedSnapsThisMin,
                numOfSnapsThisMin,
                numOfSamplesThisMin
                , snapLimitHitThisMin.getAndSet(false),
                sampleLimitHitThisMin.getAndSet(false));
    }

    protected int getOriginalSnapshotCount()
    {
        return nOrigSnapshotsNow.get();
    }

    protected int getOriginalSnapshotCountMin()
    {
        return nOrigSnapshotsStartedThisMin.get();
    }

    protected int getSnapshotCountMin()
    {
        return nTotalSnapshotsThisMinute.get();
    }

    protected int getForcedSnapshotCountMin()
    {
        return nForcedSnapshotsStartedThisMin.get();
    }

    protected int getContinuingSnapshotCountMin()
    {
        return nContinuingSnapshotsStartedThisMin.get();
    }

    /**
     * Once start has scheduled it, this task runs every PERIOD milliseconds and clears only the
     * half-second sample count; the minute count is left to resetPerMinuteCounters.
     */
    static class HalfSecondResetSampleCountTask implements IAgentRunnable
    {
        private final SnapshotCountTracker tracker;

        HalfSecondResetSampleCountTask(SnapshotCountTracker tracker)
        {
            this.tracker = tracker;
        }

        public void run()
        {
            tracker.nSampleThisHalfSecond.getAndSet(0);
        }
    }

    /**
     * Buffers one slot per reported minute and sends one diagnostic event once every slot is used.
     * Its array and index have no synchronization of their own.
     */
    static class SnapshotCounterReporter
    {
        private final IEventGenerationService eventService;

        private static final int DEFAULT_INTERVAL_VALUE = 15;
        /**
         * The slot count comes from a system property and defaults to 15, so one event covers that
         * many calls to reportMinuteNumbers.
         */
        private SnapCounterPacket[] packets = new SnapCounterPacket[SystemUtilsTranslateable.getIntProperty(
                "appdynamics.agent.snapshot.debug.event.interval", DEFAULT_INTERVAL_VALUE)];
        private int packetIndex = 0;

        public SnapshotCounterReporter(IEventGenerationService eventService)
        {
            this.eventService = eventService;
        }

        public void reportMinuteNumbers(int numOfOrigSnapsThisMin, int numOfContinuingSnapshotsThisMin,
                                        int numOfForcedSnapsThisMin, int numOfSnapsThisMin, int numOfSamplesThisMin,
                                        boolean snapLimitHit, boolean sampleLimitHit)
        {
            // A minute with no limit hit still takes up a slot, stored as null, so each slot's
            // position keeps its minute's order within the window.
            if (snapLimitHit || sampleLimitHit)
            {
                packets[packetIndex++] = new SnapCounterPacket(numOfOrigSnapsThisMin, numOfContinuingSnapshotsThisMin,
                        numOfForcedSnapsThisMin, numOfSnapsThisMin,
                        numOfSamplesThisMin);
            }
            else
            {
                // didn't hit any limit, no need to report these
                // we will allow for some "sparse" array in this reporter
                logger.debug("No limit hit, drop!");
                packets[packetIndex++] = null;
            }
            // Example: with 15 slots and limits hit only in the third and seventh minutes, the
            // event details hold the keys "2" and "6". If no minute hit a limit, the map is empty
            // and no event is sent, but the slots are still cleared.
            if (packetIndex >= packets.length)
            {
                Map<String, String> eventDetails = constructDetails();
                if (eventDetails.size() > 0)
                {
                    eventService.addApplicationEvent(new AgentEventData(ClockUtils.getCurrentTime(),
                            NotificationSeverity.INFO,
                            EventType.APPDYNAMICS_INTERNAL_DIAGNOSTICS,
                            eventDetails,
                            "Agent Diagnostics: Snapshot Counter"));
                }
            }
        }

        /**
         * Gathers every non-null slot keyed by its index, nulls those slots and sets packetIndex
         * back to zero, so the next window starts empty.
         */
        private Map<String, String> constructDetails()
        {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < packets.length; i++)
            {
                SnapCounterPacket packet = packets[i];
                if (packet != null)
                {
                    //clear it 
                    packets[i] = null;
                    map.put(Integer.toString(i), packet.toString());
                }
            }
            packetIndex = 0;
            return map;
        }

        /**
         * Empties every slot and sets the index back to zero, throwing away minutes that have not
         * been reported yet.
         */
        public void reset()
        {
            for (int i = 0; i < packets.length; i++)
            {
                packets[i] = null;
            }
            packetIndex = 0;
        }

        /**
         * Holds one minute's counts without change; toString turns it into the value of one
         * event-detail entry.
         */
        private class SnapCounterPacket
        {
            private final int numOfOrigSnapsThisMin;
            private final int numOfForcedSnapsThisMin;
            private final int numOfSnapsThisMin;
            private final int numOfSamplesThisMin;
            private final int numOfContinuingSnapshotsThisMin;

            public SnapCounterPacket(int numOfOrigSnapsThisMin, int numOfContinuingSnapshotsThisMin,
                                     int numOfForcedSnapsThisMin, int numOfSnapsThisMin,
                                     int numOfSamplesThisMin)
            {
                this.numOfOrigSnapsThisMin = numOfOrigSnapsThisMin;
                this.numOfForcedSnapsThisMin = numOfForcedSnapsThisMin;
                this.numOfSnapsThisMin = numOfSnapsThisMin;
                this.numOfSamplesThisMin = numOfSamplesThisMin;
                this.numOfContinuingSnapshotsThisMin = numOfContinuingSnapshotsThisMin;
            }

            public String toString()
            {
                StringBuilder sb = new StringBuilder();
                sb
                        .append("numOfOrigSnapsThisMin=").append(numOfOrigSnapsThisMin)
                        .append(", numOfContinuingSnapshotsThisMin=").append(numOfContinuingSnapshotsThisMin)
                        .append(", numOfForcedSnapsThisMin=").append(numOfForcedSnapsThisMin)
                        .append(", numOfSnapsThisMin=").append(numOfSnapsThisMin)
                        .append(", numOfSamplesThisMin=").append(numOfSamplesThisMin);
                return sb.toString();
            }
        }
    }

    /**
     * Stops this tracker's scheduled work, then builds a Pre3Dot6SnapshotCountTracker with the
     * same collaborators. No counts are carried over to the new tracker.
     */
    public ISnapshotCountTracker switchStyle()
    {
        // make sure all actions are terminated.
        stop();
        return new Pre3Dot6SnapshotCountTracker(scheduler, rsdReporter, snapshotService, eventService);
    }

    /**
     * Text used by the debug logs in markSnapshotStarted and markSnapshotEnded; it leaves out the
     * sample counts and the per-minute total.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(ReflectionUtilityCommon.getClassSimpleName(this.getClass()));
        sb.append(": ")
                .append("Snapshot Reporter Queue size [").append(rsdReporter.getQueueByteSize()).append(" bytes], ")
                .append("total concurrent snapshots [").append(nTotalSnapshotsNow).append("], ")
                .append("originating concurrent snapshots [").append(nOrigSnapshotsNow).append("], ")
                .append("originating snapshots this minute [").append(nOrigSnapshotsStartedThisMin).append("], ")
                .append("continuing snapshots this minute [").append(nContinuingSnapshotsStartedThisMin).append("], ")
                .append("nForcedSnapshotsStartedThisMin [" + nForcedSnapshotsStartedThisMin.get() + "]");
        return sb.toString();
    }
}
