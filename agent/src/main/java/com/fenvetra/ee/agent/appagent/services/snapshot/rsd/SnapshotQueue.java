package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Used to contain and process raw snapshot data.
 * <p/>
 * It is able to submit the processed snapshot data to the RSDQueue
 *
 */
@Singleton
public class SnapshotQueue implements IAgentRunnable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotQueue");

    /**
     * The queue to place RSDs into
     */
    private final RequestSegmentDataQueue rsdQueue;

    /**
     * Holds at most 500 snapshots; beyond that, adds fail silently and the snapshot is lost.
     */
    private final ConcurrentLinkedQueue<Snapshot> snapshots =
            new BoundedConcurrentLinkedQueue<Snapshot>(500,
                    BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED,
                    "DebugLoggingService",
                    "SnapshotQueue-snapshots-limit");

    /**
     * Whether snapshot submission and processing is enabled; starts enabled.
     */
    private volatile boolean enabled = true;

    private final IConfigurationChannel configChannel;

    @Inject
    public SnapshotQueue(IConfigurationChannel configChannel,
                         RequestSegmentDataQueue rsdQueue) {
        this.configChannel = configChannel;
        this.rsdQueue = rsdQueue;
    }

    public void enable() {
        this.enabled = true;
    }


    /**
     * The flag is cleared before the queue is cleared, so a submit that checks the flag afterwards
     * is refused.
     */
    public void disable() {
        this.enabled = false;

        //clear all events in the queue
        snapshots.clear();
    }


    public void submit(Snapshot snapshot) {
        if (!isActive()) {
            return;
        }
        snapshots.add(snapshot);
    }


    /**
     * Indicates if the agent is in some mode in which snapshot processing is allowed.
     *
     * @return true if the agent is currently allowed to process snapshots, false otherwise
     */
    public boolean isActive() {
        // All three conditions must hold; the configuration channel can stop processing without
        // disable() being called.
        return enabled && configChannel.isRegisteredAndAgentEnabled()
                && !configChannel.isStopReportingData();
    }


    /**
     * Obtain access to the snapshot queue. This queue should only modified through the
     * reporter class that owns this obect. Modifying this queue elsewhere could cause
     * resource contention issues.
     *
     * @return the queue of unprocessed snapshots
     */
    public ConcurrentLinkedQueue<Snapshot> getSnapshots() {
        return this.snapshots;
    }


    /**
     * Drains the queued raw snapshots and submits each one to the request segment queue.
     * If snapshot processing is not active, the queued snapshots are discarded.
     */
    @Override
    public void run() {
        // Snapshots queued while inactive are discarded, not kept for later.
        if (!isActive()) {
            snapshots.clear();
            return;
        }

        try {
            //process raw data
            Snapshot snapshot;

            // Snapshots added during the drain are also processed in this run.
            while ((snapshot = snapshots.poll()) != null) {
                processSnapshot(snapshot);
            }
        } catch (Throwable e) {
            logger.warn("Error in sending event data ", e);
        }
    }

    private void processSnapshot(Snapshot snapshot) {
        rsdQueue.add(snapshot);
    }
}
