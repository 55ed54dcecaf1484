/*
 * Runs one on-demand collection leak detection session and owns its four parts. start records the
 * period and survival age, then builds the survival tracker, the capture handler and the reaper
 * that share it, and the leak candidate evaluator. stop, onObjectRegistryFull and
 * onLeakCandidateEvaluatorStopped tear these parts down. Batches of survivors pass through a
 * bounded queue that addToEvaluationQueue appends to and drainEvaluationQueue empties, both
 * synchronized on the session. isDone reports completion once the session is inactive or all three
 * stoppable parts have stopped, and the evaluator's stop callback hands completion to the
 * LeakDetectionSessionControl.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.LeakDetectionSessionControl;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionReaper;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.CollectionTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.GenerationalObjectSurvivalTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.LeakCandidateEvaluator;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;

import java.util.ArrayList;
import java.util.Collections;

public class LeakDetectionSession
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakDetectionSession");
    private final LeakDetectionSessionControl control;
    private CollectionCaptureHandler collectionCaptureHandler;
    private GenerationalObjectSurvivalTracker trackedCollections;
    private CollectionReaper reaper;
    private LeakCandidateEvaluator leakCandidateEvaluator;
    private int captureDurationInMins;
    private int ageInMins;
    /**
     * Read by the capture handler before it tracks each object; written by start, stop and
     * setSessionActive.
     */
    private volatile boolean isSessionActive = false;
    /**
     * Capped at 500 batches by BoundedArrayList and guarded by the session's monitor.
     */
    private final ArrayList<ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>> evaluationQueue =
            new BoundedArrayList<ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>>(
                    500, "ObjectMonitoringService", "LeakDetectionSession-evaluationQueue-limit");

    public LeakDetectionSession(final LeakDetectionSessionControl control)
    {
        this.control = control;
    }

    public synchronized void addToEvaluationQueue(ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor> reaped_collections)
    {
        evaluationQueue.add(reaped_collections);
    }

    /**
     * Copying and clearing under one lock means a batch added concurrently is neither lost nor
     * delivered twice.
     */
    public synchronized void drainEvaluationQueue(ArrayList<ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>> drainTo)
    {
        drainTo.addAll(evaluationQueue);
        evaluationQueue.clear();
    }

    public CollectionCaptureHandler getCollectionCaptureHandler()
    {
        return collectionCaptureHandler;
    }

    /**
     * A reaper that was never created counts as stopped.
     */
    public boolean isReaperStopped()
    {
        return reaper == null || reaper.isStopped();
    }

    public int getCaptureDurationInMins()
    {
        return captureDurationInMins;
    }

    public int getAgeInMins()
    {
        return ageInMins;
    }

    public boolean isSessionActive()
    {
        return isSessionActive;
    }

    public void setSessionActive(boolean sessionActive)
    {
        isSessionActive = sessionActive;
    }

    public void start(int capturePeriodInMins, int ageInMins, boolean excludeFromBCI)
    {
        // Order matters here. The session goes active before capture starts, so the handler
        // accepts objects at once. Period and age are stored before the tracker is built from
        // them. The tracker exists before the capture handler and reaper receive it, and the
        // evaluator starts last.
        this.isSessionActive = true;
        StringBuilder sb = new StringBuilder();
        sb.append("Starting On Demand Capture Session").
                append(" - Capture Period [").append(capturePeriodInMins).append("] mins").
                append(", SurvivalAge [").append(ageInMins).append("] mins").
                append(", Collection Shallow Size Criteria [").append(CollectionTracker.MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE).append("]").
                append(", Collection Deep Size Criteria [").append(CollectionTracker.MINIMUM_SIZE_FOR_EVALUATION_BYTES).append("]");
        String msg = sb.toString();
        logger.info(msg);
        sendEventToDisplayInUI(msg);
        setCapturePeriodAndSurvivalAge(capturePeriodInMins, ageInMins);
        startGenerationSurvivalTracker();
        startCollectionCaptureHandler(excludeFromBCI);
        startReaper();
        startLeakCandidateEvaluator();
    }

    public void stop()
    {
        try
        {
            // Marking the session inactive first makes the capture handler reject new objects
            // while the parts are stopped. Any Throwable is swallowed, so stop never throws to its
            // caller, and any step after a failing one is not run.
            setSessionActive(false);
            stopCollectionCaptureHandler();
            stopGenerationalSurvivorTracker();
            stopReaper();
            stopLeakCandidateEvaluator();
        }
        catch (Throwable t)
        {
            //ignore
        }
    }

    public boolean isDone()
    {
        // Parts that were never created count as done, and the survival tracker is not part of
        // this check.
        return !isSessionActive||
                (isCollectionCaptureDone() && isReaperDone() && isLeakCandidateEvaluatorDone());
    }

    /**
     * Stops every part with the limit message as the reason, so the UI shows why capture ended; it
     * expects start to have created every part.
     */
    public void onObjectRegistryFull()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" Maximum object limit [").append(ObjectRegistry.MAX_OBJECTS).append("] reached.");
        String msg = sb.toString();
        collectionCaptureHandler.stop(msg);
        reaper.stop(msg);
        trackedCollections.stopAndClearEverything();
        leakCandidateEvaluator.stop(msg);
    }

    private boolean isCollectionCaptureDone()
    {
        return collectionCaptureHandler == null || collectionCaptureHandler.isStopped();
    }

    private boolean isReaperDone()
    {
        return reaper == null || reaper.isStopped();
    }

    private boolean isLeakCandidateEvaluatorDone()
    {
        return leakCandidateEvaluator == null || leakCandidateEvaluator.isStopped();
    }

    private void stopGenerationalSurvivorTracker()
    {
        if (trackedCollections != null)
        {
            trackedCollections.stopAndClearEverything();
        }
    }

    private void stopCollectionCaptureHandler()
    {
        if (collectionCaptureHandler != null)
        {
            collectionCaptureHandler.stop(null);
        }
    }

    private void stopReaper()
    {
        if (reaper != null)
        {
            reaper.stop(null);
        }
    }

    private void stopLeakCandidateEvaluator()
    {
        if (leakCandidateEvaluator!= null)
        {
            leakCandidateEvaluator.stop(null);
        }
    }

    private void setCapturePeriodAndSurvivalAge(int captureDurationInMins, int ageInMins)
    {
        // A request above the maximum is clamped to it with a warning, e.g. if the maximum were 60
        // minutes, 90 would become 60. ageInMins is stored unchanged in both branches.
        if (captureDurationInMins > OnDemandCollectionCaptureHandler.MAX_PERIOD_FOR_ON_DEMAND_COLLECTION_CAPTURE_SESSION_IN_MINS)
        {
            this.captureDurationInMins = OnDemandCollectionCaptureHandler.MAX_PERIOD_FOR_ON_DEMAND_COLLECTION_CAPTURE_SESSION_IN_MINS;
            logger.warn("Capture period " + captureDurationInMins + " cannot be greater than " +
                    OnDemandCollectionCaptureHandler.MAX_PERIOD_FOR_ON_DEMAND_COLLECTION_CAPTURE_SESSION_IN_MINS + " mins.  Changing to " +
                    OnDemandCollectionCaptureHandler.MAX_PERIOD_FOR_ON_DEMAND_COLLECTION_CAPTURE_SESSION_IN_MINS + " mins.");
            this.ageInMins = ageInMins;
        }
        else
        {
            this.captureDurationInMins = captureDurationInMins;
            this.ageInMins = ageInMins;
        }
    }

    private void startGenerationSurvivalTracker()
    {
        // A fixed generation length and sweep frequency are passed to the tracker together with
        // the session's period and age; neither is configurable here.
        int generationLengthInSeconds = 30;
        int survivorSweeperFrequencyInSeconds = 60;
        trackedCollections = new GenerationalObjectSurvivalTracker(generationLengthInSeconds,
                survivorSweeperFrequencyInSeconds,
                captureDurationInMins,
                ageInMins,
                AgentSchedulerManager.getAgentGlobalScheduler(),
                ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakDetectionSession.GenerationalSurvivorTracker"));
        logger.info("Starting survivor generational tracker");
    }

    private void startCollectionCaptureHandler(boolean excludeFromBCI)
    {
        // The handler gets this session for its active flag, capture duration and UI events, plus
        // the shared tracker that it feeds.
        collectionCaptureHandler = new CollectionCaptureHandler(ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakDetectionSession.CollectionCaptureHandler"),
                this, trackedCollections);
        collectionCaptureHandler.start(excludeFromBCI);
    }

    private void startReaper()
    {
        // The reaper works on the same tracker that the capture handler fills.
        reaper = new CollectionReaper(this.trackedCollections, ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakDetectionSession.CollectionReaper"), this);
        reaper.start();
    }

    private void startLeakCandidateEvaluator()
    {
        leakCandidateEvaluator = new LeakCandidateEvaluator(ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.LeakDetectionSession.LeakCandidateEvaluator"), this);
        // The evaluator is started with the survival age in minutes.
        leakCandidateEvaluator.start(this.ageInMins);
    }

    public void onLeakCandidateEvaluatorStopped()
    {
        // Only parts not yet stopped are stopped, which avoids a second stop message. The tracker
        // is always cleared before control is told that the evaluator is done.
        if (!isCollectionCaptureDone())
        {
            stopCollectionCaptureHandler();
        }
        if (!isReaperDone())
        {
            stopReaper();
        }
        stopGenerationalSurvivorTracker();
        control.onLeakCandidateEvaluatorDone();
    }

    public void sendEventToDisplayInUI(String msg)
    {
        // Each message becomes an INFO memory event stamped with the current time, with no
        // properties and the Collections Tracking subtype.
        AgentEventData eventData =
                new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO,
                        EventType.MEMORY, Collections.emptyMap(), msg);
        eventData.setSubType("Collections Tracking");
        ObjectMonitoringService.getEventService().addApplicationEventIgnoreLimits(eventData);
    }
}
