package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationRuleApplier;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manager that controls deep size operations
 *
 */
public class ObjectDeepSizeOperationHandler {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectDeepSizeOperationHandler");

    private final ObjectRegistry objRegistry;
    private final ClassInstanceCreationRuleApplier cicRuleApplier;
    private final IAgentScheduledExecutorService scheduler;

    /**
     * Declared but not read or written by the shown code.
     */
    private final Map<Long, Collection<Long>> operationIdToTrackedInstances = new ConcurrentHashMap<Long, Collection<Long>>();
    private final AdaptableConcurrentHashMap<Long, Object> trackedInstances = new AdaptableConcurrentHashMap<Long, Object>();
    /**
     * Bounded to 500 entries, though addOperations stops accepting new batches once more than five
     * are active.
     */
    private final ConcurrentMap<Long, OperationInfo> activeDeepSizeOperations = new BoundedConcurrentHashMap<Long, OperationInfo>(500, "ObjectMonitoringService", "ObjectDeepSizeOperationHandler-activeDeepSizeOperations-limit");
    private final Collection<Long> toBeCancelled = new CopyOnWriteArrayList<Long>();
    private final Map<Long, AppAgentOperationStatus> status = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
    private volatile boolean disabled = false;
    private final AtomicLong monitorGeneration = new AtomicLong();

    public ObjectDeepSizeOperationHandler(ObjectRegistry objRegistry, IBCIEngineService bciEngine, IAgentScheduledExecutorService scheduler) {
        this.objRegistry = objRegistry;
        cicRuleApplier = new ClassInstanceCreationRuleApplier(bciEngine);
        this.scheduler = scheduler;
    }

    public void hotDisable() {
        this.disabled = true;
        Set<String> activeClassNames = getActiveClassNames();
        // Unreported statuses and pending cancellations are discarded; the active operations are
        // reported as cancelled by the first status poll after hotEnable.
        status.clear();
        for (OperationInfo operation : activeDeepSizeOperations.values()) {
            status.put(operation.getOperationId(), AppAgentOperationStatus.CANCELLED);
        }
        activeDeepSizeOperations.clear();
        toBeCancelled.clear();
        removeFinishedInstrumentation(activeClassNames);
    }

    public void hotEnable() {
        this.disabled = false;
    }

    /**
     * Checks whether any deep size operation is queued for a given add id
     *
     * @param addId The id of the memory entity whose deep size operation needs to be checked
     * @return <code>true</code> if any deep size operation is queued
     */
    public boolean isAnyOperationQueued(Long addId) {
        return (activeDeepSizeOperations.get(addId) != null);
    }

    /**
     * Applies a bytecode instrumentation to instrument constructor for the
     * given entities. The instrumentation is planned to stay active for maximum
     * of the duration specified in the operation.
     *
     * @param operationsInfo OperationInfo each representing an operation that
     *                       needs to be carried out
     */
    public void addOperations(Collection<OperationInfo> operationsInfo) {
        // The size check is only made once per batch, so a single batch can push the active count
        // well past six.
        if (activeDeepSizeOperations.size() > 5) {
            logger.warn("Dropping the operation as maximum concurrent deep size operations have been queued.");
            return;
        }
        Set<String> classNames = new HashSet<String>();
        for (OperationInfo operationInfo : operationsInfo) {
            if (activeDeepSizeOperations.containsKey(operationInfo.getAddId())) {
                logger.warn("Dropping the operation as deep size operation for this entity is already active.");
                // The entry is skipped and the rest of the batch is still processed.
                continue;    //this operation for this id is already active.
            }

            activeDeepSizeOperations.put(operationInfo.getAddId(), operationInfo);
            InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(operationInfo.getAddId());
            if (null != instanceInfo) {
                logger.info("Started deep size operation for [" + instanceInfo.getClassName() + "]for duration - " + Long.toString(operationInfo.getDurationInMillis()) + " ms");
                classNames.add(instanceInfo.getClassName());
            }
        }

        if (!classNames.isEmpty()) {    //i.e there is something to instrument
            // Instrumentation is applied before computing the remaining time, which may also
            // finish expired operations and report them as successful.
            cicRuleApplier.applyClassInstanceCreationInstrumentation(classNames);
            /*
             * Schedule the monitor to run when the shortest remaining operation time has elapsed
             */
            RemainingTimeAndClassNamesToRemoveConstructorInstrumentation timeAndClassNames = calculateRemainingTimeAndUpdateAndGetFinishedClassNames(activeDeepSizeOperations.values());
            long remainingTime = timeAndClassNames.getTime();
            removeFinishedInstrumentation(timeAndClassNames.getClassNames());

            // Zero means no active operation has time left, so no monitor run is scheduled.
            if (remainingTime > 0) {
                scheduler.schedule(new OperationsMonitor(), remainingTime, AgentTimeUnit.MILLISECONDS);
            }
        }
    }

	public void cancelOperations(Collection<Long> toBeCancelled) {
		// Ids are only queued here; nothing in the shown code reads this list apart from
		// hotDisable clearing it.
		this.toBeCancelled.addAll(toBeCancelled);
	}

	private class OperationsMonitor implements IAgentRunnable {
        private final long generation = monitorGeneration.incrementAndGet();

        public void run() {
            // A disabled handler stops the reschedule chain, so the monitor does not run again
            // until a later addOperations schedules it. A run superseded by a later schedule
            // also ends its chain.
            if (disabled || generation != monitorGeneration.get()) {
                return;
            }
            RemainingTimeAndClassNamesToRemoveConstructorInstrumentation timeAndClassNames = calculateRemainingTimeAndUpdateAndGetFinishedClassNames(activeDeepSizeOperations.values());
            long remainingTime = timeAndClassNames.getTime();

            // Instrumentation is removed for classes whose operations finished in this pass and
            // that no active operation still needs.
            if (remainingTime <= 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Removing constructor instrumentation");
                }
                removeFinishedInstrumentation(timeAndClassNames.getClassNames());
            } else {
                removeFinishedInstrumentation(timeAndClassNames.getClassNames());
                scheduler.schedule(this, remainingTime, AgentTimeUnit.MILLISECONDS);
            }
        }
    }

    public Map<Long, AppAgentOperationStatus> getOperationStatus() {
        Map<Long, AppAgentOperationStatus> updates = new HashMap<Long, AppAgentOperationStatus>();
        updates.putAll(this.status);
        status.clear();
        return updates;
    }

    private RemainingTimeAndClassNamesToRemoveConstructorInstrumentation calculateRemainingTimeAndUpdateAndGetFinishedClassNames(Collection<OperationInfo> activeOperations) {
        Set<String> finishedClassNames = new HashSet<String>();

        long currentTime = System.currentTimeMillis();
        // Integer.MAX_VALUE is a sentinel for no remaining operation and is mapped to 0 below; any
        // remaining time at or above it would be read the same way.
        long remainingTime = Integer.MAX_VALUE;
        long remaining = 0;

        for (OperationInfo operation : activeOperations) {
            long elapsed = currentTime - operation.getStartTime();
            remaining = operation.getDurationInMillis() - elapsed;
            if (remaining > 0) {
                if (remaining < remainingTime) {
                    remainingTime = remaining;
                }
            } else {
                //means remaining is less than equal to 0. In such case, this operation has already completed
                InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(operation.getAddId());
                if (null != instanceInfo) {
                    finishedClassNames.add(instanceInfo.getClassName());
                }
                // Removing from the map while iterating its values view relies on the concurrent
                // map's weakly consistent iterator not throwing.
                activeDeepSizeOperations.remove(operation.getAddId());
                status.put(operation.getOperationId(), AppAgentOperationStatus.SUCCESSFUL);
            }
        }

        remainingTime = (remainingTime == Integer.MAX_VALUE) ? 0 : remainingTime;
        return new RemainingTimeAndClassNamesToRemoveConstructorInstrumentation(remainingTime, finishedClassNames);
    }

    private Set<String> getActiveClassNames() {
        Set<String> activeClassNames = new HashSet<String>();
        for (OperationInfo operation : activeDeepSizeOperations.values()) {
            InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(operation.getAddId());
            if (null != instanceInfo) {
                activeClassNames.add(instanceInfo.getClassName());
            }
        }
        return activeClassNames;
    }

    private void removeFinishedInstrumentation(Collection<String> finishedClassNames) {
        Set<String> classNames = new HashSet<String>(finishedClassNames);
        classNames.removeAll(getActiveClassNames());
        if (!classNames.isEmpty()) {
            cicRuleApplier.removeClassInstanceCreationInstrumentation(classNames);
        }
    }
}
