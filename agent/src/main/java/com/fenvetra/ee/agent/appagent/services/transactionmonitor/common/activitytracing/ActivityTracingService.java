/*
 * Runs time-limited trace sessions for chosen targets. Registering a session turns on
 * instrumentation for the target's class. Instrumented code then calls
 * collectTraceForTargetIfEnabled with the target's entity ID, which adds a stack dump and the
 * current business transaction to that session. A reaper task ends sessions that are done or past
 * their duration, removes their instrumentation and sends one activity trace event per session.
 * Two concurrent maps, sessions by target and targets by entity ID, are kept in step by
 * registration, the reaper and the disable methods. Operation outcomes collect in a third map that
 * getOperationStatusUpdates hands out and empties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.ClassMemoryLimitTracker;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.CustomMemoryStructureRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.ActivityTraceEventDetails;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.events.ActivityTraceEventData;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.translate.EventEncoderFactory;
import com.fenvetra.ee.events.translate.IEventDataEncoder;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the activity tracing functionality. Keeps track of trace sessions that are
 * active and reports the events after a duration has expired.
 */
public class ActivityTracingService {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ActivityTracingService");
	/**
	 * Live sessions keyed by target. Its size is what the concurrent-session limit is checked
	 * against, and when it is empty collectTraceForTargetIfEnabled returns before any lookup.
	 */
	private Map<ActivityTraceTarget,ActiveTraceSession> activeObjectTraceSessions = new ConcurrentHashMap<ActivityTraceTarget, ActiveTraceSession>();
	/**
	 * Reverse lookup from entity ID to target, used on the hot path and to reject a second session
	 * for an ID that is already traced, so at most one target per ID is active at a time.
	 */
	private Map<Long, ActivityTraceTarget> activeADDIDsVsTargets = new ConcurrentHashMap<Long, ActivityTraceTarget>();
	
	//map of operation id to completion status, drained by getOperationStatusUpdates
	private Map<Long, AppAgentOperationStatus> operationsStatusUpdates = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
	

	private final long reporterInitDelayInMins = 1;
	private final long reporterDelayInMins = 1;
	private IAgentScheduledFuture reaper;
	private IEventGenerationService eventService;
	private IEventDataEncoder eventEncoder = EventEncoderFactory.getEncoderFactory().getActivityTraceEventEncoder();
	/**
	 * Volatile so the reaper thread sees hotDisable and hotEnable at once; while true, reap
	 * returns without ending or reporting any session.
	 */
	private volatile boolean disabled = false;
	private ActivityTraceInstrumentationManager traceInstrumentationManager;
	/**
	 * Counts stack dumps taken since the last reset, across all sessions together; the task
	 * scheduled in the constructor sets it back to zero every 60 seconds.
	 */
	private AtomicInteger stackDumpsPerMinCounter = new AtomicInteger(0);
	private IAgentScheduledFuture stackDumpsPerMinCounterResetThread;
	
	public ActivityTracingService(
	        IAgentScheduledExecutorService eventScheduler,
	        IEventGenerationService eventGenerationService,
	        ClassInstanceCreationRuleApplier classInstanceCreationRuleApplier,
	        ObjectRegistry objectRegistry,
	        CustomMemoryStructureRuleApplier customMemStructureRuleApplier, IBCIEngineService bciEngine) {

	    // The reaper first runs after 60 seconds and then 60 seconds after each run ends, so a
	    // session can outlive its duration by up to about a minute: a 30000 ms session started
	    // just after a run is only reaped at the next run.
	    reaper = eventScheduler.scheduleWithFixedDelay(new ActivityTraceReaper(), 60, 60, AgentTimeUnit.SECONDS);
	    eventService = eventGenerationService;

	    traceInstrumentationManager = new ActivityTraceInstrumentationManager(bciEngine, customMemStructureRuleApplier);
	    
	    // Opens a new window for the 50-dumps limit in collectTraceForTargetIfEnabled.
	    stackDumpsPerMinCounterResetThread = eventScheduler.scheduleWithFixedDelay(new IAgentRunnable(){
	        public void run() {
                stackDumpsPerMinCounter.set(0);
            }
	    }, 60, 60, AgentTimeUnit.SECONDS);
	}
	
	/**
	 * Takes a map from target to its duration in milliseconds; each value is unboxed into an int,
	 * so a null duration throws NullPointerException. The concurrent-session limit is checked once
	 * for the whole batch before any target is added, so with a limit of 5, 4 active sessions and
	 * a batch of 3, all 3 start.
	 */
	public void registerTraceSession(Map<ActivityTraceTarget,Integer> traceTargetVsDurationMap) {

		ClassMemoryLimitTracker classMemoryTracker = ClassMemoryLimitTracker.getClassMemoryTracker();
		// When class memory for retransformation is used up, the whole batch is dropped without
		// recording any operation status; only a warning is logged and an event sent.
		if(!classMemoryTracker.isMemoryAvailableForRetransform()){
	    		String message = classMemoryTracker.getLimitReachedMessage("On Demand Capture Session");
	    		logger.warn(message);
	    		classMemoryTracker.sendEvent(message);
	    		return;
	    }

		if(isMaxConcurrentSessionsLimitReached()){
			logger.warn("Maximum concurrent sessions limit of [ "+ActivityTraceSettings.getMaxConcurrentSessions()+" ] has reached. Will ignore any new operations.");
			for (ActivityTraceTarget target : traceTargetVsDurationMap.keySet()) {
				// A target with operation ID -1 gets no status entry here.
				if(target.getOperationId() == -1) continue;
				operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.CANCELLED);
				logger.warn("Operation for target [ "+ target + " ] cancelled as maximum sessions limit has reached");
			}
			return;
		}

		for (ActivityTraceTarget target : traceTargetVsDurationMap.keySet()) {
			if (logger.isDebugEnabled()) {
				logger.debug("registering trace session for [" + target.getInvokedClassName() + "] target [" + target + "]");
			}

			// A target whose entity ID already has a session is marked FAILED and skipped; the
			// running session is left untouched.
			if(	activeADDIDsVsTargets.containsKey(target.getTargetEntityID()) ){
				if(target.getOperationId() != -1)
					operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.FAILED);

				// Method targets share ID -1, so only one of them can run at a time; the warning
				// names the class and method of the one already running.
				if(target.getTargetEntityID() == -1){
					ActivityTraceTarget _target = activeADDIDsVsTargets.get(target.getTargetEntityID());
					if(_target != null){
						logger.warn("Activity tracing for ["+ _target.getInvokedClassName() +"."+ _target.getMethodToTrace()+" is already active. Please try after this one completes.");
					}
				}else{
					logger.debug("Activity trace session is already active for trace target [" + target + "]");
				}
				continue;
			}

			String className = target.getInvokedClassName();

			int durationInMillis = traceTargetVsDurationMap.get(target);
			ActiveTraceSession session = new ActiveTraceSession(
			        target,
			        durationInMillis,
			        System.currentTimeMillis());
			// Instrumentation is added before the session enters the maps; callbacks that arrive
			// in between find no target and are ignored.
			traceInstrumentationManager.addToActive(className, target.getMethodToTrace(), target.getTargetType(), target.getTargetEntityID());
			// This running-traces count is lowered again by the reaper or by
			// releaseCancelledSession when the session ends.
			FastInterceptorClassRegistryBoot.incrementActivityTracesThatAreRunning(1);

			activeObjectTraceSessions.put(target, session);
			activeADDIDsVsTargets.put(target.getTargetEntityID(), target);
			logger.info("Started Activity Trace Session for [" + target + "]for a maximum duration of [" + Integer.toString(durationInMillis) + "] ms.");
		}
	}

	/**
	 * Copies the pending statuses into a new HashMap for the caller and then empties the shared
	 * map, so statuses already handed out are not returned by a later call.
	 */
	public Map<Long, AppAgentOperationStatus> getOperationStatusUpdates(){
		Map<Long, AppAgentOperationStatus> updates = new HashMap<Long, AppAgentOperationStatus>();
		updates.putAll(this.operationsStatusUpdates);
		operationsStatusUpdates.clear();
		return updates;
	}
	
	/**
	 * Releases what a cancelled session holds, as the reaper does for a finished one, so its
	 * target can be traced again.
	 */
	private void releaseCancelledSession(ActivityTraceTarget target) {
		activeADDIDsVsTargets.remove(target.getTargetEntityID());
		// Balances the increment made when the session was registered.
		FastInterceptorClassRegistryBoot.incrementActivityTracesThatAreRunning(-1);
		traceInstrumentationManager.removeFromActive(target.getInvokedClassName(), target.getTargetType(), target.getTargetEntityID());
	}

	/**
	 * Cancels every map-put and collection-add session without reporting an event for it. Removing
	 * keys while iterating a ConcurrentHashMap key set is allowed, since its iterator is weakly
	 * consistent and throws no ConcurrentModificationException.
	 */
	public void disableCollectionTracking(){
		
		for (ActivityTraceTarget target : activeObjectTraceSessions.keySet()) {
			if(target.getTargetType() == ActivityTraceTargetType.MAP_PUT_ACCESSOR || target.getTargetType() == ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR){
				operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.CANCELLED);
				// The session leaves the session map before its ID and instrumentation are
				// released.
				activeObjectTraceSessions.remove(target);
				releaseCancelledSession(target);
			}
		}
		
		// Collection instrumentation is removed as a whole after the loop, not per target.
		traceInstrumentationManager.removeCollectionsInstrumentation();
	}
	
	/**
	 * Same cancellation as for collections, applied to constructor targets, followed by removing
	 * constructor instrumentation.
	 */
	public void disableConstructorTracking(){
		for (ActivityTraceTarget target : activeObjectTraceSessions.keySet()) {
			if(target.getTargetType() == ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR){
				operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.CANCELLED);
				activeObjectTraceSessions.remove(target);
				releaseCancelledSession(target);
			}
		}
		
		traceInstrumentationManager.removeConstructorInstrumentation();
	}
	
	/**
	 * Cancels cache-accessor sessions and gathers their entity IDs, since removing custom memory
	 * instrumentation needs the IDs concerned.
	 */
	public void disableMIDSTracking(){
		Set<Long> addIds = new HashSet<Long>();
		for (ActivityTraceTarget target : activeObjectTraceSessions.keySet()) {
			if(target.getTargetType() == ActivityTraceTargetType.CACHE_ACCESSOR){
				operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.CANCELLED);
				activeObjectTraceSessions.remove(target);
				releaseCancelledSession(target);
				addIds.add(target.getTargetEntityID());
			}
		}
		
		traceInstrumentationManager.removeCustomMemoryInstrumentation(addIds);	
	}

    /**
     * Hot path reached from instrumented code with a target entity ID. It resolves the ID to a
     * target and the target to a session; if either lookup gives null, nothing is recorded.
     */
    public void collectTraceForTargetIfEnabled(long traceTargetID) {

        if (activeObjectTraceSessions.size() == 0) {
            return;
        }
        ActivityTraceTarget traceTarget = activeADDIDsVsTargets.get(traceTargetID);
    
        if (logger.isTraceEnabled()) {
            logger.trace("Trace target got [" + traceTarget + "]");
        }
        
        if (traceTarget != null) {
            ActiveTraceSession activeTraceSession = activeObjectTraceSessions.get(traceTarget);
            if (activeTraceSession != null){
            	// at most 50 stack dumps per minute; the counter is reset by a scheduled task
            	if(stackDumpsPerMinCounter.get() < 50){
            		// Stack depth is capped at MAX_STACK_DEPTH; the counter is raised even when
            		// the dump comes back empty.
            		String activityTrace = ThreadUtil.processStackDump(ActivityTraceSettings.MAX_STACK_DEPTH);
            		stackDumpsPerMinCounter.incrementAndGet();
            		if (!StringOperations.isEmpty(activityTrace)) {
            		    activeTraceSession.addToCodePath(activityTrace, logger);
            		}
            		// The business transaction is recorded even when no code path was added.
            		setBTs(activeTraceSession);
            	}
            }
            
        }
    }

    /**
     * Adds the ID of the current thread's business transaction to the session; with no transaction
     * context, no transaction, or a transaction that is not registered, the session is unchanged.
     */
    public void setBTs(ActiveTraceSession activeTraceSession) {
        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (null == ctc) {
            return;
        }
        AgentBusinessTransaction bt = ctc.getTransaction();
        if (bt != null && bt.isRegistered()) {
            activeTraceSession.addToBTs(String.valueOf(bt.getId()));
        }
    }

    private boolean isMaxConcurrentSessionsLimitReached() {		
		// True at the limit as well as above it: with a maximum of 3 and 3 active sessions, new
		// registrations are cancelled.
		return activeObjectTraceSessions.size() >= ActivityTraceSettings.getMaxConcurrentSessions();
	}


    /**
     * Inner class so that its runs read and change the outer service's maps and counters directly.
     */
    private class ActivityTraceReaper implements IAgentRunnable {

        /* (non-Javadoc)
         * @see com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable#run()
         */
        public void run() {
            // Any Throwable from reap is caught and logged as a warning without its details, so it
            // does not propagate out of the scheduled run.
            try {
                reap();
            } catch (Throwable e) {
                logger.warn("Error cleaning up activity trace sessions");
            }

        }

        /**
         * Builds and sends one event for a finished session; the summary wording depends on
         * whether the entity ID is positive, what the object registry knows about it, and whether
         * any code paths were captured.
         */
        private void reportActivityTraceEvent(ActivityTraceTarget traceTarget, ActiveTraceSession session) {

            if (logger.isDebugEnabled()) {
                logger.debug("reporting trace event" + session);
            }
            ActivityTraceEventDetails eventDetails = new ActivityTraceEventDetails();
            eventDetails.setCodePaths(session.getCodePathsAsNameValuePairs());
            eventDetails.setBusinessTransactions(session.getBTsAsNameValuePairs());

            Map<String, String> eventMap = eventEncoder.encodeEventData(eventDetails);
            ObjectRegistry objRegistry = ObjectMonitoringService.getObjectRegistry();

            AgentEventData eventData;

            long addId = traceTarget.getTargetEntityID();
            StringBuilder summary = new StringBuilder();
            // Whether the session captured any stack dump; it decides between the "found" and "No
            // ... found" wording of each summary.
            boolean hasCodePaths = session.getCodePathsAsNameValuePairs().length != 0;
            // Positive IDs refer to registry entries and give an ActivityTraceEventData correlated
            // by that ID. Otherwise the summary names the traced class and method, and a plain
            // AgentEventData with no correlation is sent.
            if (addId > 0) {

                InstanceInfo info = objRegistry.getInstanceTypeForId(addId);

                if (info != null) {

                    if (!hasCodePaths) {
                        summary.append("No allocation traces found for [").append(info.getClassName()).append("]");
                    } else {
                        summary.append("Allocation trace for [").append(info.getClassName()).append("]");
                    }

                } else {
                    // With no instance info for the ID, the SUB_TYPE property picks the wording;
                    // any other subtype, or null properties, leaves the summary empty while the
                    // event is still sent.
                    MemoryInfo memInfo = objRegistry.getMemoryInfo(addId);
                    Map<String, String> props = memInfo.getProperties();
                    if (null != props) {
                        String subType = props.get("SUB_TYPE");
                        if ("TYPE_AUTO_DISCOVERED".equals(subType)) {
                            if (hasCodePaths) {
                                summary.append("Activity Trace for auto-discovered collection [").append(
                                        objRegistry.getMemoryInfoForId(addId).getClassName()).append("]");
                            } else {
                                summary.append("No activity trace found for auto-discovered collection [").append(
                                        objRegistry.getMemoryInfoForId(addId).getClassName()).append("]");
                            }
                        } else if ("TYPE_CUSTOM".equals(subType)) {
                            if (hasCodePaths) {
                                summary.append("Activity Trace for custom memory data structure [").append(
                                        objRegistry.getMemoryInfoForId(addId).getClassName()).append("]");
                            } else {
                                summary.append("No activity trace found for custom memory data structure [").append(
                                        objRegistry.getMemoryInfoForId(addId).getClassName()).append("]");
                            }
                        }
                    }
                }

                eventData = new ActivityTraceEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.ACTIVITY_TRACE,
                        eventMap, summary.toString(), addId);
                eventData.addCorrelationID(String.valueOf(addId), EventCorrelationType.ADD_ID);
            } else {

                if (!hasCodePaths) {
                    summary.append("No allocation traces found for [").append(traceTarget.getInvokedClassName())
                            .append(".").append(traceTarget.getMethodToTrace()).append("]");
                } else {
                    summary.append("Allocation traces found for [").append(traceTarget.getInvokedClassName())
                            .append(".").append(traceTarget.getMethodToTrace()).append("]");
                }
                eventData = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.ACTIVITY_TRACE,
                        eventMap, summary.toString());
            }

             // Sent through the call that ignores event limits.
             eventService.addApplicationEventIgnoreLimits(eventData);
            if (logger.isDebugEnabled()) {
                logger.debug("Sending activity trace event : " + eventData);
            }
            // Config switch that also logs each event at info level, independent of the debug log
            // above.
            if(ObjectMonitoringServiceConfig.getEnableEventLogging()){
            	  logger.info("Sending activity trace event : " + eventData);
            }
        }

        /**
         * Ends and reports every session that is done or past its duration in one pass.
         */
        public void reap() {

            if (disabled) {
                return;
            }

            if (logger.isTraceEnabled()) {
                logger.trace("cleaning up finished sessions");
            }
            // One timestamp serves the whole pass, so every session is judged against the same
            // moment.
            long currentTime = System.currentTimeMillis();
            for (ActivityTraceTarget traceTarget : activeObjectTraceSessions.keySet()) {
                ActiveTraceSession session = activeObjectTraceSessions.get(traceTarget);

                if (logger.isDebugEnabled()) {
                    logger.debug("Session Started [" + new Date(session.getStartTime()) + "] , " + "       Now [" + new Date(currentTime)
                            + "] Expiry [" + new Date((session.getStartTime() + session.getDurationInMillis())) + "]");
                }
                // Expiry is start plus duration, compared strictly: a session started at 1000 with
                // duration 30000 is still live at 31000 and ends at any later run.
                if (session.isDone() == true || currentTime > (session.getStartTime() + session.getDurationInMillis())) {
                    FastInterceptorClassRegistryBoot.incrementActivityTracesThatAreRunning(-1);
                    logger.info("Activity Trace Session completed for [" + traceTarget + "]");
                    // Removed from both maps before reporting so the hot path stops adding to it;
                    // the session object itself is still read by reportActivityTraceEvent.
                    activeObjectTraceSessions.remove(traceTarget);
                    activeADDIDsVsTargets.remove(traceTarget.getTargetEntityID());
                    traceInstrumentationManager.removeFromActive(traceTarget.getInvokedClassName(), traceTarget.getTargetType(), traceTarget.getTargetEntityID());
                    reportActivityTraceEvent(traceTarget, session);
                    // SUCCESSFUL is recorded only for targets carrying a real operation ID.
                    if(traceTarget.getOperationId() != -1){
                    	ActivityTracingService.this.operationsStatusUpdates.put(traceTarget.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
                    }
                }
            }
        }
    }

	/**
	 * Sets the flag first so a concurrent reap returns early, then removes instrumentation for all
	 * active targets and marks each one CANCELLED. The maps are then cleared, and no events are
	 * reported for these sessions.
	 */
	public void hotDisable() {
		disabled = true;
    	traceInstrumentationManager.removeAllInstrumentation(activeObjectTraceSessions.keySet());
    	
    	for (ActivityTraceTarget target : activeObjectTraceSessions.keySet()) {
			operationsStatusUpdates.put(target.getOperationId(), AppAgentOperationStatus.CANCELLED);
		}
		activeObjectTraceSessions.clear();
		activeADDIDsVsTargets.clear();
	}

	public void hotEnable() {
		// Only clears the flag; sessions cleared by hotDisable are not restored and must be
		// registered again.
		disabled = false;
	}
}
