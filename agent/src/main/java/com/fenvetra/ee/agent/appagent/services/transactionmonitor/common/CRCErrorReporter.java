/*
 * Batches reports of purged request contexts into a single warning event sent about once a minute.
 * Each purge passed to synchronizedCRCDeleted is counted, up to 50 descriptions are kept, and the
 * first purge after a reset starts a one-minute window and schedules this runnable on the agent's
 * global scheduler. run() reschedules itself if the window has not ended, and otherwise sends the
 * batched event and resets. Every method synchronizes on the instance, so the count, the
 * description list, the report time and the scheduled flag change together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles error reporting when orphaned CRCs have been deleted.
 *
 */
public class CRCErrorReporter implements IAgentRunnable {

    /**
     * A 60,000 ms window measured from the first purge after a reset.
     */
    private static final long ORPHANED_CRC_REPORT_FREQUENCY = 1 * 60 * 1000;

    /**
     * Purges beyond this number are still counted but not described. For example, 70 purges
     * produce a message saying 70, with properties CRC1 through CRC50 only.
     */
    private static final int MAX_CRC_STRINGS_TO_KEEP = 50;

    /**
     * Zero means no report is pending; any other value is the clock time after which run() sends.
     */
    private long timeOfNextErrorReport;

    private int numOrphanedCRCsDeleted;

    /**
     * True while a run is queued, so that later purges do not queue a second one.
     */
    private boolean scheduledToRun;

    private final List<String> purgedCRCStrings = new ArrayList<String>();

    CRCErrorReporter() {
    }

    synchronized void synchronizedCRCDeleted(CurrentRequestContext purgedCRC, CRCPurgeRequest purgeRequest, CurrentRequestContext.PurgeReason reason) {
        numOrphanedCRCsDeleted++;

        if (purgedCRCStrings.size() < MAX_CRC_STRINGS_TO_KEEP) {
            //Ensure that there is a meaningful crc value for the error code
            purgedCRCStrings.add("Reason: " + EnumHelper.getName(reason, reason)
                    + "   CRC: "
                    + (purgeRequest != null
                    ? purgeRequest.getCrcToStringValue()
                    : purgedCRC.toString()));
        }
        // Set only by the first purge after a reset, so later purges never push the report time
        // back.
        if (timeOfNextErrorReport == 0) {
            timeOfNextErrorReport = ClockUtils.getCurrentTime() + ORPHANED_CRC_REPORT_FREQUENCY;
        }

        scheduleIfNecessary();
    }

    public synchronized void run() {
        // Cleared first so that scheduleIfNecessary, called below, is allowed to queue another
        // run.
        scheduledToRun = false;

        //Reschedule instead of reporting if there's nothing to report or run() got called early
        if (timeOfNextErrorReport == 0 || timeOfNextErrorReport > ClockUtils.getCurrentTime()) {
            scheduleIfNecessary();
            return;
        }

        sendOrphanedCRCError();

    }

    private synchronized void sendOrphanedCRCError() {
        Map<String, String> eventProperties = new HashMap<String, String>(purgedCRCStrings.size());

        int index = 0;
        for (String nextCRCString : purgedCRCStrings) {
            // The pre-increment makes the keys start at CRC1, not CRC0.
            String key = "CRC" + Integer.toString(++index);
            eventProperties.put(key, nextCRCString);
        }

        purgedCRCStrings.clear();

        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                                                      NotificationSeverity.WARN,
                                                      EventType.AGENT_EVENT,
                                                      eventProperties,
                                                      Integer.toString(numOrphanedCRCsDeleted) + " orphaned CRCs have been deleted");
        eventData.setSubType("Orphaned CRC Deleted");

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        ErrorSender sender = new ErrorSender(eventData,
                                             scheduler);

        sender.attemptToSend();

        //Reset the counters
        timeOfNextErrorReport = 0;
        // Resetting the time to zero stops scheduleIfNecessary from queuing again until the next
        // purge arrives.
        numOrphanedCRCsDeleted = 0;
    }

    private synchronized void scheduleIfNecessary() {
        //Reschedule only if there's nothing currently scheduled and there's something yet to report
        if (!(scheduledToRun || timeOfNextErrorReport <= 0)) {
            IAgentScheduledThreadPoolExecutor schedulerManager = AgentSchedulerManager.getAgentGlobalScheduler();
            // With no global scheduler, nothing is queued and scheduledToRun stays false, so the
            // next purge tries again.
            if (schedulerManager != null) {
                long currentTime = ClockUtils.getCurrentTime();
                long delay = timeOfNextErrorReport - currentTime;
                // If the report time has already passed, the delay is clamped to zero and the run
                // happens at once.
                if (delay < 0) {
                    delay = 0;
                }
                schedulerManager.schedule(this, delay, AgentTimeUnit.MILLISECONDS);
                scheduledToRun = true;
            }
        }
    }
}
