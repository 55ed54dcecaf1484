/*
 * Gates which collections and maps enter the generational survival tracker during one timed
 * capture window, and reports progress while the window is open. start enables the on-demand
 * capture instrumentation and schedules a progress report: the first runs 30 seconds in, then each
 * follows with a 60-second delay. start also schedules a one-shot end after the session's capture
 * duration. Instrumented code calls addObjectToTrack, which drops small containers and forwards
 * the rest while the session is active. stop reverses start and cancels the futures that start
 * created, so start must run first. The volatile flags and counter are shared between application
 * threads, the scheduler and the session.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionShallowSize;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.GenerationalObjectSurvivalTracker;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Collection;
import java.util.Map;

public class CollectionCaptureHandler
{
    private final String  MSG_PREFIX = "CollectionCapture:";
    private IADLogger logger;
    private IAgentScheduledFuture updateReporterFuture;
    private LeakDetectionSession leakDetectionSession;
    private GenerationalObjectSurvivalTracker trackedCollections;
    /**
     * Incremented once per forwarded object and read only by the progress report, so it counts
     * tracked containers, not calls.
     */
    private volatile int captureCount = 0;
    /**
     * disable is raised at the very start of stop and stopped at its very end; isStopped reads
     * only stopped.
     */
    private volatile boolean disable = false;
    private volatile boolean stopped = false;
    private IAgentScheduledFuture endCaptureFuture;

    public CollectionCaptureHandler(IADLogger logger,
                                    LeakDetectionSession leakDetectionSession,
                                    GenerationalObjectSurvivalTracker trackedCollections)
    {
        this.logger = logger;
        this.leakDetectionSession = leakDetectionSession;
        this.trackedCollections = trackedCollections;
    }

    public void start(boolean excludeFromBCIFixer) {
        CollectionsRuleApplier.addInstrumentationToCaptureCollectionsOnDemand(excludeFromBCIFixer);
        String msg = MSG_PREFIX + " Started";
        logger.info(msg);
        leakDetectionSession.sendEventToDisplayInUI(msg);
        updateReporterFuture = AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new UpdateReporter(), 30, 60, AgentTimeUnit.SECONDS);
        // The capture duration is converted to seconds, e.g. a 10-minute capture ends 600 seconds
        // after start.
        endCaptureFuture = AgentSchedulerManager.getAgentGlobalScheduler().schedule(new EndCapture(), leakDetectionSession.getCaptureDurationInMins() * 60, AgentTimeUnit.SECONDS);
    }

    public void addObjectToTrack(Object collection)
    {

        // Early exit so that no size is computed once stop has begun.
        if (disable)
            return;


        // Maps and collections below the element threshold are dropped here, while any other
        // object type skips the size test entirely.
        if(collection instanceof Map) {
            int mapSize = CollectionShallowSize.getMapSize((Map)collection);
            if(mapSize < CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE)
                return;

        } else if(collection instanceof Collection) {
            int collectionSize = CollectionShallowSize.getCollectionSize((Collection) collection);
            if(collectionSize < CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE)
                return;
        }

        // disable is checked again because stop may have begun while the size was being computed.
        // The session and the global CollectionTracker flag must also permit tracking.
        if (!disable &&
                leakDetectionSession.isSessionActive() &&
                !CollectionTracker.disabled.get() &&
                !stopped) {
            trackedCollections.addNewObject(collection);
            captureCount++;
        }
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public void stop(String reason)
    {
        // Raised first, so concurrent addObjectToTrack calls and the progress report bail out
        // while the rest of stop runs.
        disable = true;
        CollectionsRuleApplier.disableInstrumentationToCaptureCollectionsOnDemand();
        // Cancelling both tasks keeps a late report or a second end-of-capture stop from firing;
        // when EndCapture is the caller, this cancels its own future.
        updateReporterFuture.cancel(false);
        endCaptureFuture.cancel(false);
        // A null reason marks a normal end, from the timer or the session, and produces the plain
        // Stopped message.
        if (null != reason) {
            StringBuilder sb = new StringBuilder();
            sb.append(MSG_PREFIX).append(" Stopping collection capture due to [").append(reason).append("]");
            String msg = sb.toString();
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);
        } else {
            String msg = MSG_PREFIX + " Stopped";
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);
        }
        // Set last, so isStopped, and hence the session's isDone, turns true only after cleanup
        // and the UI event.
        stopped = true;
    }

    private class UpdateReporter implements IAgentRunnable
    {
        /**
         * One builder is reused across runs and reset to empty on each run.
         */
        private StringBuilder sb = new StringBuilder();
        @Override
        public void run()
        {
            if (disable)
                return;

            sb.setLength(0);
            sb.append(MSG_PREFIX).append(" Captured [").append(captureCount).append("] collections");
            String msg = sb.toString();
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);
        }
    }

    private class EndCapture implements IAgentRunnable
    {
        @Override
        public void run()
        {
            stop(null);
        }
    }
}
