package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedTreeSet;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Handles delayed cleanup of orphaned {@link CurrentRequestContext} objects in a queue instead of
 * logic attached to each individual CRC.
 *
 */
class CRCMaintenanceTask implements IAgentRunnable {
    /**
     * Requests are ordered by purge time, so the head is always the earliest. The set is bounded
     * at 500, and the bounds policy governs overflow. Because compareTo treats equal times as
     * equal, a request whose purge time matches one already queued is not added.
     */
    private final SortedSet<CRCPurgeRequest> queue =
        new BoundedTreeSet<CRCPurgeRequest>(500, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY,
                "TransactionMonitoringService", "CurrentRequestContext-CRCPurgerQueue-limit");

    private boolean scheduledToRun;

    /**
     * This is static and filled lazily, so every instance shares the first non-null global
     * scheduler.
     */
    static IAgentScheduledExecutorService schedulerManager;

    /**
     *
     * @param crc A {@link CurrentRequestContext} that is orphaned
     * @param btContext The {@link IBTContext} that should be removed if still set to the CRC
     * @param delayTimeInMilliseconds a delay before the removal attempt necessary for orphan detection.
     */
    synchronized void queueForAutoPurge(CurrentRequestContext crc, IBTContext btContext, long delayTimeInMilliseconds) {
        queue.add(new CRCPurgeRequest(crc, btContext, delayTimeInMilliseconds));

        scheduleIfNecessary();
    }

    public void run() {
        /* We need to copy all the entries that are okay to be executed and release the lock quickly.
         * The objects that need to be purged need to be copied and run outside synchronized block.
         */
        List<CRCPurgeRequest> requestsToPurge = new ArrayList<CRCPurgeRequest>();
        synchronized (this) {
            Iterator<CRCPurgeRequest> iter = queue.iterator();
            while (iter.hasNext()) {
                CRCPurgeRequest nextPurgeRequest = iter.next();
                // Since the queue is sorted, the first request that is not ready means no later
                // request is ready either.
                if (nextPurgeRequest.okToPurge()) {
                    iter.remove();
                    requestsToPurge.add(nextPurgeRequest);
                } else {
                    //We hit the delay so nothing else in the queue will work either.
                    break;
                }
            }
            scheduledToRun = false;
            // Rescheduling happens inside the lock, before the purges run, so requests queued
            // meanwhile are covered by the next run.
            scheduleIfNecessary();
        }
        for (CRCPurgeRequest nextToPurge : requestsToPurge) {
            // Purging happens outside the lock so that the purge work never blocks callers
            // queueing new requests.
            nextToPurge.purge();
        }
    }

    private synchronized void scheduleIfNecessary() {
        //If there is nothing running AND there is something in the queue
        if (!scheduledToRun && queue.size() > 0) {
            getSchedulerManager();
            if (schedulerManager != null) {
                long currentTime = ClockUtils.getCurrentTime();
                CRCPurgeRequest first = queue.first();
                // The delay is measured to the earliest request and is clamped to zero if that
                // time has already passed.
                long delay = first.getTimeToPurge() - currentTime;
                if (delay < 0) {
                    delay = 0;
                }
                schedulerManager.schedule(this, delay, AgentTimeUnit.MILLISECONDS);
                scheduledToRun = true;
            }
        }
    }

    private static IAgentScheduledExecutorService getSchedulerManager() {
        if (schedulerManager == null) {
            schedulerManager = AgentSchedulerManager.getAgentGlobalScheduler();
        }
        return schedulerManager;
    }
}
