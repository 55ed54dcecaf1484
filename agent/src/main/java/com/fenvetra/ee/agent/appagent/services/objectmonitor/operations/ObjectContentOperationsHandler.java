package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IObjectRegistry;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.calc.AdvancedMemoryCalculator;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler that controls Object Content summary and dump operations
 *
 */
public class ObjectContentOperationsHandler {
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectContentOperationHandler");

	/**
	 * Both maps are keyed by add id; operationStatus below is keyed by operation id, which is what
	 * the status report and cancelOperations use.
	 */
	private ADConcurrentHashMap<Long, OperationInfo> activeObjectContentSummaryOperations = new ADConcurrentHashMap<Long, OperationInfo>();
	private ADConcurrentHashMap<Long, OperationInfo> activeObjectContentDumpOperations = new ADConcurrentHashMap<Long, OperationInfo>();
	private static class AppAgentOperationStatusWrapper {
		public static final AppAgentOperationStatusWrapper CANCELLED = new AppAgentOperationStatusWrapper(AppAgentOperationStatus.CANCELLED);
		public static final AppAgentOperationStatusWrapper SUCCESSFUL = new AppAgentOperationStatusWrapper(AppAgentOperationStatus.SUCCESSFUL);
		public AppAgentOperationStatus status;

		private AppAgentOperationStatusWrapper(AppAgentOperationStatus status) {
			this.status = status;
		}
	}

	/**
	 * Statuses accumulate here until getOperationStatus drains them; the shared CANCELLED and
	 * SUCCESSFUL wrappers are stored rather than new objects per operation.
	 */
	private ADConcurrentHashMap<Long, AppAgentOperationStatusWrapper> operationStatus = new ADConcurrentHashMap<Long, AppAgentOperationStatusWrapper>();
	private IObjectRegistry objRegistry;
    private volatile boolean disabled = false;
    private IEventGenerationService eventService;
    /*
     * Maximum duration, in minutes, for an object content summary operation.
     */
    public static volatile int MAX_DURATION_FOR_OBJECT_CONTENT_SUMMARY_IN_MINS = 10;

    public ObjectContentOperationsHandler(ObjectRegistry objRegistry, IAgentScheduledExecutorService scheduler, IEventGenerationService eventService) {
        this.objRegistry = objRegistry;
        this.eventService = eventService;
    }

    /**
     * Existing operations are marked cancelled before the maps are cleared, so they are still
     * reported once; anything added afterwards is cancelled at once by addOperation.
     */
    public void hotDisable() {
        this.disabled = true;
        for (OperationInfo opInfo : activeObjectContentDumpOperations.getAllValues()) {
            operationStatus.put(opInfo.getOperationId(), AppAgentOperationStatusWrapper.CANCELLED);
        }
        for (OperationInfo opInfo : activeObjectContentSummaryOperations.getAllValues()) {
            operationStatus.put(opInfo.getOperationId(), AppAgentOperationStatusWrapper.CANCELLED);
        }
        activeObjectContentDumpOperations.clear();
        activeObjectContentSummaryOperations.clear();
    }

    public void hotEnable() {
        this.disabled = false;
    }

    /**
     * Add an Object Content Summary or Dump operation tracking details for a memory identified by ID
     *
     * @param operationInfo information representing the operation that needs to be carried out
     */
    public void addOperation(OperationInfo operationInfo) {
    	if(this.disabled) {
			operationStatus.put(operationInfo.getOperationId(), AppAgentOperationStatusWrapper.CANCELLED);
			return; // handler is disabled, the operation is cancelled
    	}

        if (operationInfo.getType() == OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY) {
            // The check runs before the put, so up to six summary operations can be active at
            // once; with six already present the new one is reported as cancelled.
            if (activeObjectContentSummaryOperations.size() > 5) {
                logger.warn("Dropping object content summary operation as maximum concurrent object content summary operations have been queued.");
				operationStatus.put(operationInfo.getOperationId(), AppAgentOperationStatusWrapper.CANCELLED);
                return;
            }

            // The class name is looked up before the put, so the registry must already hold memory
            // info for this add id or the lookup result is dereferenced here.
            logger.info("Adding object content summary operation for [" + objRegistry.getMemoryInfoForId(operationInfo.getAddId()).getClassName() + "], id[" + operationInfo.getAddId() + "] for a maximum duration of [" + Long.toString(operationInfo.getDurationInMillis()) + "] ms");
            // Operations are keyed by add id, not operation id, so a second operation for the same
            // add id replaces the first and the first never gets a status.
            activeObjectContentSummaryOperations.put(operationInfo.getAddId(), operationInfo);
        } else if (operationInfo.getType() == OperationInfo.OperationType.OBJECT_CONTENT_DUMP) {
            if (activeObjectContentDumpOperations.size() > 5) {
                logger.warn("Dropping object content operation as maximum concurrent object content operations have been queued.");
                operationStatus.put(operationInfo.getOperationId(), AppAgentOperationStatusWrapper.CANCELLED);
                return;
            }

            logger.info("Adding object content dump operation for [" + objRegistry.getMemoryInfoForId(operationInfo.getAddId()).getClassName() + "], id [" + operationInfo.getAddId() + "]");
            activeObjectContentDumpOperations.put(operationInfo.getAddId(), operationInfo);
        }
    }

	public Map<Long, AppAgentOperationStatus> getOperationStatus() {
		Map<Long, AppAgentOperationStatus> status = new HashMap<Long, AppAgentOperationStatus>();
		for(long id: operationStatus.keySet()) {
			status.put(id, operationStatus.get(id).status);
		}
		operationStatus.clear();
		return status;
	}

    /**
     * Determines whether logging for object content summary or object content dump should be enabled for
     * a memory which is involved in a allocation point identified by its ID.
     *
     * @param addId             ID of the allocation point to which this memory is attached.
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     * @return <code>true</code> if any object content summary or dump operation is queued.
     */
    public boolean enableObjectContentSummaryOrDumpForMIDS(long addId, IMemoryCalculator calculator) {
        // Both logging flags are reset first so a calculator reused for another add id does not
        // keep flags from a previous call.
        calculator.enableContentSummaryLogging(false);
        calculator.enableObjectDumpLogging(false);
        boolean needs = false;

        OperationInfo opInfo = activeObjectContentSummaryOperations.get(addId);
        if (null != opInfo) {        //a operation for this addId is queued
            calculator.enableContentSummaryLogging(true);
            needs = true;
        }

        opInfo = activeObjectContentDumpOperations.get(addId);
        if (null != opInfo) {        //a operation for this addId is queued
            calculator.enableObjectDumpLogging(true);
            needs = true;
        }

        return needs;
    }

    /**
     * Determines whether logging for object content summary or object content dump should be enabled for
     * a memory which is involved in a allocation point identified by its ID.
     *
     * @param addId             ID of the allocation point to which this memory is attached.
     * @param shallowSize       The shallow size of the memory instance
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     * @return <code>true</code> if any object content summary or dump operation is queued.
     */
    public boolean enableObjectContentSummaryOrAndDumpForCollections(long addId, long shallowSize, IMemoryCalculator calculator) {
        calculator.enableContentSummaryLogging(false);
        calculator.enableObjectDumpLogging(false);
        boolean needs = false;

        OperationInfo opInfo = activeObjectContentSummaryOperations.get(addId);
        if (null != opInfo) {        //a operation for this addId is queued
            if (logger.isDebugEnabled()) {
                logger.debug("Previous size [" + opInfo.getLastSize() + "], current size [" + shallowSize + "] for opInfo [" + opInfo + "]");
            }
            // A last size of -1 means no size has been recorded yet: the first call stores the
            // shallow size and logs, and the operation only becomes done once a later call sees a
            // larger size, e.g. 64 then 96.
            if (opInfo.getLastSize() == -1L) {
                opInfo.setLastSize(shallowSize);
                calculator.enableContentSummaryLogging(true);
                needs = true;
            } else if (shallowSize > opInfo.getLastSize()) {
                calculator.enableContentSummaryLogging(true);
                // Marking done here lets finishObjectContentSummaryForCollections end the
                // operation before its duration has elapsed.
                opInfo.setDone(true);
                needs = true;
            }
        }

        opInfo = activeObjectContentDumpOperations.get(addId);
        if (null != opInfo) {        //a operation for this addId is queued
            calculator.enableObjectDumpLogging(true);
            needs = true;
        }

        return needs;
    }

    /**
     * Finish an object content summary operation. This is the last step in an object content summary operation and hence
     * deep size of the object is passed onto this method.
     *
     * @param addId     ID of the allocation point to which this memory is attached
     * @param deepSize  Deep size of the object that triggered this object content summary operation
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     */
    public void endObjectSummaryOrDumpForMIDS(long addId, long deepSize, IMemoryCalculator calculator) {
        // Logging is switched off before finishing so the calculator does not keep logging once
        // the object has been sized.
        calculator.enableContentSummaryLogging(false);
        calculator.enableObjectDumpLogging(false);

        OperationInfo opInfo = activeObjectContentSummaryOperations.get(addId);
        if (null != opInfo) {
            finishObjectContentSummaryForMIDS(opInfo, deepSize, calculator);
        }

        opInfo = activeObjectContentDumpOperations.get(addId);
        if (null != opInfo) {
            // A dump operation ends after a single object, unlike a summary which may span calls.
            finishObjectContentDumpIfDone(opInfo, calculator);
        }
    }

    /**
     * Finish an object content summary operation. This is the last step in an object content summary operation.
     *
     * @param addId     ID of the allocation point to which this memory is attached
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     */
    public void endObjectSummaryOrDumpForCollections(long addId, IMemoryCalculator calculator) {
        calculator.enableContentSummaryLogging(false);
        calculator.enableObjectDumpLogging(false);

        OperationInfo opInfo = activeObjectContentSummaryOperations.get(addId);
        if (null != opInfo) {
            finishObjectContentSummaryForCollections(opInfo, calculator);
        }

        opInfo = activeObjectContentDumpOperations.get(addId);
        if (null != opInfo) {
            finishObjectContentDumpIfDone(opInfo, calculator);
        }
    }

    void finishObjectContentSummaryForCollections(OperationInfo opInfo, IMemoryCalculator calculator) {
        calculator.enableContentSummaryLogging(false);
        long currentTime = ClockUtils.getCurrentTime();
        // The operation ends either when marked done or when the elapsed time exceeds the
        // duration, e.g. started at 1000 with 600000 ms allowed ends after 601000.
        if (opInfo.isDone() || currentTime - opInfo.getStartTime() > opInfo.getDurationInMillis()) {
            activeObjectContentSummaryOperations.remove(opInfo.getAddId());
            // An operation id of -1 marks an operation with no id to report, so no status is
            // recorded for it.
            if (opInfo.getOperationId() != -1L) {
				operationStatus.put(opInfo.getOperationId(), AppAgentOperationStatusWrapper.SUCCESSFUL);
            }
            logger.info("Operation [" + opInfo + "] for [" + objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName() + "] has ended.");
            StringBuilder summary = new StringBuilder();
            summary.append("Completed object content summary operation for name [").append(objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName()).append("], id[").append(opInfo.getAddId()).append("]. ");

            AgentEventData eventData = new AgentEventData(currentTime, NotificationSeverity.INFO, EventType.MEMORY, CollectionHelper.emptySerializableMap(), summary.toString());
            eventData.setSubType("Object Content Summary");
            eventData.addCorrelationID(Long.toString(opInfo.getAddId()), EventCorrelationType.ADD_ID);
            eventService.addApplicationEventIgnoreLimits(eventData);
            if (ObjectMonitoringServiceConfig.getEnableEventLogging()) {
                logger.info("Sending event : " + eventData);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Sending event : " + eventData);
            }
        }
    }

    /**
     * Finish the object content summary operation for an object. The first call only records the deep size. The
     * operation is deemed to be complete if the given object's deep size exceeds the last deep size. The operation is
     * also forced to complete if the duration of the operation has elapsed.
     *
     * @param opInfo    Information pertaining to this object content summary operation
     * @param deepSize  Deep size of the given object
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     */
    void finishObjectContentSummaryForMIDS(OperationInfo opInfo, long deepSize, IMemoryCalculator calculator) {
        calculator.enableContentSummaryLogging(false);
        // The first call only records the deep size and leaves the operation active; completion
        // needs a later, larger deep size or the timeout.
        if (opInfo.getLastSize() == -1L) {
            opInfo.setLastSize(deepSize);
            return;
        }

        long currentTime = ClockUtils.getCurrentTime();
        if (currentTime - opInfo.getStartTime() > opInfo.getDurationInMillis() || deepSize > opInfo.getLastSize()) {
            activeObjectContentSummaryOperations.remove(opInfo.getAddId());
            if (opInfo.getOperationId() != -1L) {
                operationStatus.put(opInfo.getOperationId(), AppAgentOperationStatusWrapper.SUCCESSFUL);
            }
            logger.info("Operation [" + opInfo + "] for [" + objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName() + "] has ended.");
            StringBuilder summary = new StringBuilder();
            summary.append("Completed object content summary operation for name [").append(objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName()).append("], id[").append(opInfo.getAddId()).append("]. ");

            AgentEventData eventData = new AgentEventData(currentTime, NotificationSeverity.INFO, EventType.MEMORY, CollectionHelper.emptySerializableMap(), summary.toString());
            eventData.setSubType("Object Content Summary");
            eventData.addCorrelationID(Long.toString(opInfo.getAddId()), EventCorrelationType.ADD_ID);
            eventService.addApplicationEventIgnoreLimits(eventData);
            if (ObjectMonitoringServiceConfig.getEnableEventLogging()) {
                logger.info("Sending event : " + eventData);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Sending event : " + eventData);
            }
        }
    }

    /**
     * Finish the object content dump operation for an object.
     *
     * @param opInfo    Information pertaining to this object content dump operation
     * @param calculator        The instance of memory calculator whose logging should be flipped if need be.
     */
    void finishObjectContentDumpIfDone(OperationInfo opInfo, IMemoryCalculator calculator) {
        long currentTime = ClockUtils.getCurrentTime();
        activeObjectContentDumpOperations.remove(opInfo.getAddId());
        if (opInfo.getOperationId() != -1L) {
			operationStatus.put(opInfo.getOperationId(), AppAgentOperationStatusWrapper.SUCCESSFUL);
        }
        logger.info("Operation [" + opInfo + "] for [" + objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName() + "] has ended.");
        StringBuilder summary = new StringBuilder();
        summary.append("Completed object content dump operation for name [").append(objRegistry.getMemoryInfoForId(opInfo.getAddId()).getClassName()).append("], id[").append(opInfo.getAddId()).append("]. ")
                .append("The content has been dumped to file [").append(((AdvancedMemoryCalculator) calculator).getLastContentDumpFileName()).append("]");

        AgentEventData eventData = new AgentEventData(currentTime, NotificationSeverity.INFO, EventType.MEMORY, CollectionHelper.emptySerializableMap(), summary.toString());
        eventData.setSubType("Object Content Dump");
        eventData.addCorrelationID(Long.toString(opInfo.getAddId()), EventCorrelationType.ADD_ID);
        eventService.addApplicationEventIgnoreLimits(eventData);
        if (ObjectMonitoringServiceConfig.getEnableEventLogging()) {
            logger.info("Sending event : " + eventData);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sending event : " + eventData);
        }
    }

	public void cancelOperations(Collection<Long> toCancel) {
		// Ids are operation ids; active operations are found by operation id in the add-id maps,
		// and the status map is keyed by the same ids.
		for(long id: toCancel) {
			removeByOperationId(activeObjectContentSummaryOperations, id);
			removeByOperationId(activeObjectContentDumpOperations, id);
			operationStatus.put(id, AppAgentOperationStatusWrapper.CANCELLED);
		}
	}

	private static void removeByOperationId(ADConcurrentHashMap<Long, OperationInfo> ops, long operationId) {
		for (OperationInfo opInfo : ops.getAllValues()) {
			if (opInfo.getOperationId() == operationId) {
				ops.remove(opInfo.getAddId());
			}
		}
	}
}
