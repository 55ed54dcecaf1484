/*
 * Runs at most one on-demand collection capture session at a time and records the outcome of each
 * controller operation that asks for one. startOnDemandCollectionCaptureSession creates and starts
 * a LeakDetectionSession with this handler as its control. Instrumented collection calls then
 * reach that session through addObjectToTrack and onObjectRegistryFull. The session ends either
 * through onLeakCandidateEvaluatorDone, which marks the operation SUCCESSFUL, or through disable,
 * which stops it and marks it CANCELLED. Statuses collect in a map until getOperationStatusUpdates
 * drains them, and each state change is also logged and sent as a memory event.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.ClassMemoryLimitTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.LeakDetectionSessionControl;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakDetectionSession;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;

public class OnDemandCollectionCaptureHandler implements LeakDetectionSessionControl
{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.OnDemandCollectionCaptureHandler");

    public static final int MAX_PERIOD_FOR_ON_DEMAND_COLLECTION_CAPTURE_SESSION_IN_MINS = CollectionTracker.COLLECTION_CAPTURE_PERIOD_IN_MINUTES_DEFAULT;

    /**
     * Set to true when a session starts successfully; nothing in this class resets it.
     */
    public static volatile boolean collectionCapturedAtleastOnce = false;

    /**
     * Callback for when the running session's evaluation finishes. It clears the active session so
     * a new start is accepted, then reports the stored operation id as SUCCESSFUL;
     * markOperationAsSuccess ignores a null id.
     */
    public void onLeakCandidateEvaluatorDone()
    {
        activeLeakDetectionSession = null;
        String msg = "On Demand Capture Session has [Ended]";
        logger.info(msg);
        sendEvent(msg);
        markOperationAsSuccess(activeOperationId);
    }

    /**
     * Holder class: the JVM initialises it, and so creates the single instance, on the first
     * getInstance call, with no explicit locking.
     */
    private static class OnDemandCollectionCaptureHandlerFactory {

        static OnDemandCollectionCaptureHandler instance = new OnDemandCollectionCaptureHandler();
    }

    public static OnDemandCollectionCaptureHandler getInstance() {
        return OnDemandCollectionCaptureHandlerFactory.instance;
    }

    public static volatile int ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS = 5;             // 5 mins
    public static volatile int ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS = CollectionTracker.MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES;

    /**
     * Operation id of the most recently started session, used to report its final status when the
     * session ends or is disabled.
     */
    private Long activeOperationId = null;


    private OnDemandCollectionCaptureHandler() {
    }

    /**
     * Pending entries of operation id to status. failOperation and markOperationAsSuccess fill it,
     * and getOperationStatusUpdates empties it.
     */
    private ADConcurrentHashMap<Long,AppAgentOperationStatus> status = new ADConcurrentHashMap<Long,AppAgentOperationStatus>();

    /**
     * Volatile so interceptor threads see a session as soon as start publishes it. Readers copy it
     * to a local before the null check, so it cannot turn null between the check and its use.
     */
    private volatile LeakDetectionSession activeLeakDetectionSession;

    /**
     * Called by the collection interceptor for each intercepted collection; the object is dropped
     * when no session is active.
     */
    public void addObjectToTrack(Object collection) {
        LeakDetectionSession leakDetectionSession = activeLeakDetectionSession;
        if(leakDetectionSession!=null) {
            leakDetectionSession.getCollectionCaptureHandler().addObjectToTrack(collection);
        }
    }

    /**
     * Does nothing when no session is active; otherwise stops the session and reports the current
     * operation as CANCELLED.
     */
    public void disable() {
        if (null != activeLeakDetectionSession) {
            activeLeakDetectionSession.stop();
            failOperation(activeOperationId);
            activeLeakDetectionSession = null;
            String msg = "On Demand Collection Capture [disabled]";
            logger.info(msg);
            sendEvent(msg);
        }
    }


    /**
     * CANCELLED is used both for a refused start and for a disabled session; a null id records
     * nothing.
     */
    private void failOperation(Long operationId) {
        if (null != operationId) {
            status.put(operationId, AppAgentOperationStatus.CANCELLED);
        }
    }

    private void markOperationAsSuccess(Long operationId) {
        if (null != operationId) {
            status.put(operationId, AppAgentOperationStatus.SUCCESSFUL);
        }
    }

    /**
     * Returns a snapshot of the pending statuses and then clears them, so a status returned by one
     * call is not returned by the next.
     */
    public Map<Long,AppAgentOperationStatus> getOperationStatusUpdates()
    {
        Map<Long,AppAgentOperationStatus> updates = new HashMap<Long, AppAgentOperationStatus>();
        updates.putAll(status);
        status.clear();
        return updates;
    }

    /**
     * Forwards the registry-full signal to the active session, if any, using the same local-copy
     * read as addObjectToTrack.
     */
    public void onObjectRegistryFull()
    {

        LeakDetectionSession leakDetectionSession = activeLeakDetectionSession;
        if(leakDetectionSession!=null) {
            leakDetectionSession.onObjectRegistryFull();
        }

    }

    /**
     * Synchronized so that two concurrent requests cannot both see no active session and start two
     * sessions. Collection tracking is enabled first if it is off. The start is refused, and the
     * operation marked CANCELLED, when class memory for retransformation is exhausted or a session
     * is already running.
     */
    public synchronized void startOnDemandCollectionCaptureSession(Long operationId,Integer capturePeriodInMins, Integer ageInMins, boolean excludeFromBCIFixer)
    {
        if(CollectionTracker.disabled.get())
        {
            ObjectMonitoringService.enableCollectionTracking();
        }

        ClassMemoryLimitTracker classMemoryTracker = ClassMemoryLimitTracker.getClassMemoryTracker();
        if (!classMemoryTracker.isMemoryAvailableForRetransform())
        {
            String message = classMemoryTracker.getLimitReachedMessage("On Demand Capture Session");
            logger.warn(message);
            sendEvent(message);
            classMemoryTracker.sendEvent(message);
            failOperation(operationId);
            return;
        }
        LeakDetectionSession leakDetectionSession = activeLeakDetectionSession;
        if(leakDetectionSession!=null) {
            String msg = "On Demand Capture Session is currently active. Please try after some time.";
            logger.warn(msg);
            sendEvent(msg);
            failOperation(operationId);
        }else
        {
            activeOperationId = operationId;
            leakDetectionSession = new LeakDetectionSession(this);
            leakDetectionSession.start(capturePeriodInMins, ageInMins, excludeFromBCIFixer);
            // The session is started before it is stored in the volatile field, so interceptors
            // never forward objects to a session that has not started.
            activeLeakDetectionSession = leakDetectionSession;
            collectionCapturedAtleastOnce = true;
        }
    }

     /**
      * Builds an INFO-severity MEMORY event with an empty details map and the given message.
      */
     private void sendEvent(String msg)
    {
        //encapsulate any health events relating to sending memory operation information in a separate subtype
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO,
                EventType.MEMORY, CollectionHelper.<String, String>emptySerializableMap(), msg);
        eventData.setSubType("Collections Tracking");
        //send event regardless
        ObjectMonitoringService.getEventService().addApplicationEventIgnoreLimits(eventData);
    }

}
