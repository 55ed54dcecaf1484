/*
 * Moves transaction snapshot data through two queues on a shared scheduler. Raw snapshots
 * submitted here go into SnapshotQueue, whose periodic run moves them into
 * RequestSegmentDataQueue, while request segments and process snapshots are added to
 * RequestSegmentDataQueue directly. The constructor and enable schedule three fixed-delay tasks
 * (snapshot draining, RSD queue processing and a once-a-minute queue size reset), and disable or
 * shutdown cancels them through the stored futures. Those futures are overwritten each time tasks
 * are scheduled, so cancellation acts only on the latest set. A property listener toggles RSD
 * sending at runtime, and the RSD worker is rescheduled when the reporting frequency changes.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This reporter is responsible for reporting transaction snapshot data.
 * There are two queues, one for snapshots that have not been processed, and a queue
 * for processed RSD's.
 *
 */
@Singleton
public class RequestSegmentDataReporter implements IServicePropertyListener {
    protected static final int ONE_SECOND = 1000;
    protected static final int TWO_SECOND = 2000;
    protected static final int TWENTY_SECONDS = 20000;

    /**
     * 60,000 ms; the int product is widened to long.
     */
    protected static final long ONE_MINUTE = ONE_SECOND * 60;

    /**
     * 10,000 ms, half of twenty seconds; used as the snapshot drain period and as the starting
     * reporting frequency.
     */
    public static final long SNAPSHOT_HOLDER_INTERVAL = TWENTY_SECONDS / 2;

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.snapshot.RequestSegmentDataReporter");
    /**
     * Starts at SNAPSHOT_HOLDER_INTERVAL (10,000 ms); read by scheduleAllTasks and replaced by
     * setReportingFrequencyInMillis.
     */
    private IAgentAtomicInteger reportingFrequencyInMillis = new AgentAtomicIntegerImpl(
            (int) SNAPSHOT_HOLDER_INTERVAL);

    // Executor used to execute tasks at timed intervals
    private final IAgentScheduledExecutorService scheduler;
    private final SnapshotQueue snapshotQueue;
    private final RequestSegmentDataQueue rsdQueue;
    /**
     * Handles of the three scheduled tasks; assigned by scheduleAllTasks and used only to cancel
     * or replace those tasks.
     */
    private IAgentScheduledFuture snapshotQueueFuture;
    private IAgentScheduledFuture rsdQueueFuture;
    private IAgentScheduledFuture rsdQueueResetFuture;

    @Inject
    public RequestSegmentDataReporter(IAgentSchedulerManager schedulerManager,
                                      RequestSegmentDataQueue rsdQueue,
                                      SnapshotQueue snapshotQueue) {
        this.rsdQueue = rsdQueue;
        this.snapshotQueue = snapshotQueue;
        this.scheduler = schedulerManager.getAgentGlobalScheduler();
        // Tasks start as soon as the reporter is built, so no separate start call is needed.
        scheduleAllTasks();
    }

    /**
     * Re-enables snapshot intake and schedules a fresh set of tasks, overwriting the stored
     * futures.
     */
    public void enable() {
        snapshotQueue.enable();
        scheduleAllTasks();
    }


    /**
     * Stops intake, drops pending RSDs, then cancels the tasks; snapshotQueue.disable also clears
     * its buffered raw snapshots.
     */
    public void disable() {
        // Disable further submission of all snapshots
        snapshotQueue.disable();

        // Remove all pending RSDs
        rsdQueue.clear();

        // Cancel all tasks from running
        cancelAllTasks();
    }


    /**
     * Submits a request segment snapshot to be processed and stored.
     */
    public void submit(Snapshot snapshot) {
        // SnapshotQueue ignores the snapshot when it is not active; otherwise it is buffered until
        // the next drain.
        snapshotQueue.submit(snapshot);
    }

    /**
     * Submits a request segment for processing and storage.
     */
    public void submit(RequestSegmentData requestSegmentData) {
        // Any Throwable is logged and swallowed, so callers never see a failure; an RSD submitted
        // while snapshot processing is inactive is silently dropped.
        try {
            if (snapshotQueue.isActive()) {
                // Add the new RSD to the queue only while snapshot processing is active
                boolean success = rsdQueue.add(requestSegmentData);

                // A rejected add is only logged at debug level and the RSD is not retried.
                if (!success) {
                    logger.debugParams("RSD did not successfully add to RSDQueue, rsd is: {}", new Object[]{
                            requestSegmentData});
                }
            }
        } catch (Throwable e) {
            logger.error("Error in processing snapshot ", e);
        }
    }

    /**
     * Submits a process snapshot RSD for processing and storage
     *
     * @param processSnapshotData The process snapshot to submit
     */
    public void submit(ProcessSnapshotData processSnapshotData) {
        // Unlike the RSD overload, this adds without checking snapshotQueue.isActive and ignores
        // the add result; errors are logged and swallowed.
        try {
            rsdQueue.add(processSnapshotData);
        } catch (Throwable e) {
            logger.error("Error in processing process snapshot ", e);
        }
    }

    public int getQueueByteSize() {
        return rsdQueue.getQueueByteSize();
    }

    public boolean isQueueLimitReached() {
        return rsdQueue.isLimitReached();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Request Segment Data Reporter property " + propertyName + " changed to " + newPropertyValue);
        // Only snapshot-data-request is acted on; its value toggles sending in the RSD queue, with
        // true as the fallback when parsing fails.
        if (propertyName.equals("snapshot-data-request")) {
            rsdQueue.setSendEnabled(StringOperations.safeParseBoolean(newPropertyValue, true));
        }
    }


    /**
     * Cancels the periodic drain and send tasks, then runs both once on the caller's thread so
     * data still queued is handled before shutdown.
     */
    public void processRemainingSnapshotsAndSend() {
        // Cancel all snapshot related and sending traffic
        logger.info("Cancelling snapshot futures..");
        boolean success = snapshotQueueFuture.cancel(TWO_SECOND);
        // The cancel call comes first in the && so it is always made, even when the earlier cancel
        // failed.
        success = rsdQueueFuture.cancel(TWO_SECOND) && success;

        // The final drain runs only when both cancels succeeded; snapshotQueue.run must come first
        // because it moves its snapshots into rsdQueue, which rsdQueue.run then processes.
        if (success) {
            logger.info("Processing snapshots before shutdown.");
            // Attempt to process all the remaining snapshot on the thread
            snapshotQueue.run();
            rsdQueue.run();
        } else {
            logger.warn("Snapshots weren't sent before shutdown.");
        }

        // Cancel the queue reset task
        if (!rsdQueueResetFuture.cancel(TWO_SECOND)) {
            logger.warn("RSDQueue reset task failed to cancel.");
        }
    }


    public int getReportingFrequencyInMillis() {
        return reportingFrequencyInMillis.get();
    }

    /**
     * Example: changing from 10000 to 5000 cancels the RSD worker and schedules a new one with
     * 5000 ms as both initial delay and period. If the cancel fails, the new value is still stored
     * but no new worker is scheduled.
     */
    public void setReportingFrequencyInMillis(int reportingFrequencyInMillis) {
        // Only act if there's a change in requested reporting frequency
        if (this.reportingFrequencyInMillis.get() != reportingFrequencyInMillis) {
            this.reportingFrequencyInMillis.set(reportingFrequencyInMillis);

            // Cancel last worker
            if (!rsdQueueFuture.cancel(TWO_SECOND)) {
                logger.warn("Cannot cancel RSD reporting worker. New one will not be scheduled.");
            } else {
                rsdQueueFuture = scheduler.scheduleWithFixedDelay(rsdQueue, getReportingFrequencyInMillis(),
                        getReportingFrequencyInMillis(), AgentTimeUnit.MILLISECONDS);
            }
        }
    }


    private void scheduleAllTasks() {
        // Snapshot draining first runs after 20 s, then every 10 s; the RSD worker uses the
        // current reporting frequency for both delay and period; the size reset runs every minute.
        snapshotQueueFuture = scheduler.scheduleWithFixedDelay(snapshotQueue, TWENTY_SECONDS, SNAPSHOT_HOLDER_INTERVAL,
                AgentTimeUnit.MILLISECONDS);

        rsdQueueFuture = scheduler.scheduleWithFixedDelay(rsdQueue, getReportingFrequencyInMillis(),
                getReportingFrequencyInMillis(), AgentTimeUnit.MILLISECONDS);

        rsdQueueResetFuture = scheduler.scheduleWithFixedDelay(
                new RequestSegmentDataUtils.QueueSizeResetTask(rsdQueue), ONE_MINUTE, ONE_MINUTE,
                AgentTimeUnit.MILLISECONDS);

        logger.info("Request Segment Data reporter setup to report at interval [" + getReportingFrequencyInMillis()
                + "]");
    }


    /**
     * Cancels all three tasks, chaining the results so each cancel is attempted even after a
     * failure, and logs one summary line.
     */
    private void cancelAllTasks() {
        // Cancel futures
        boolean success = snapshotQueueFuture.cancel(TWO_SECOND);
        success = rsdQueueFuture.cancel(TWO_SECOND) && success;
        success = rsdQueueResetFuture.cancel(TWO_SECOND) && success;

        if (success) {
            logger.info("RSDReporter: all tasks canceled");
        } else {
            logger.warn("One or more of the RSDReporter's background tasks failed to cancel!");
        }
    }

}
