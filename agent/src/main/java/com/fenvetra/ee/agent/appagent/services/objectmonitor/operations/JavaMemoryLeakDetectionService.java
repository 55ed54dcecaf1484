/*
 * Runs memory-leak operations: addOperations matches each operation by name and hands it to a
 * helper, which is the deep-size handler, the object-content handler, the activity tracing service
 * or the on-demand collection capture handler. Operations that cannot start go into deadIds as
 * FAILED, and getOperationStatusUpdates merges those with the helpers' own statuses, then empties
 * deadIds. Trace targets and deep-size requests found in one call are gathered and handed over in
 * one batch after the loop. The volatile disabled flag set by hotDisable makes addOperations
 * accept without running anything, and it makes cancelling, status polling and the execute*
 * callbacks return at once.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.InstanceInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.CustomMemoryStructureRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing.ActivityTracingService;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaMemoryLeakDetectionService implements IMemoryLeakDetectionService {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.JavaMemoryLeakDetectionService");
	private ActivityTracingService ats;
	/**
	 * Typed by the interface, but only ever assigned the ObjectRegistry passed to the constructor,
	 * which the casts to ObjectRegistry in both activity-trace handlers depend on.
	 */
	private IObjectRegistry objRegistry;
	private ObjectDeepSizeOperationHandler deepSizeOperationHandler;
	private ObjectContentOperationsHandler objContentOperationsHandler;
	private OnDemandCollectionCaptureHandler onDemandCollectionCaptureHandler;
	/**
	 * Minutes used by getDurationInMillis for every operation name, not only traces: the value
	 * when no properties are given, and the fallback when parsing the property.
	 */
	private static final int defaultActivityTraceDurationInMins = 10;
	/**
	 * Operation id to FAILED for operations that could not start; filled by the handlers, copied
	 * out and cleared by each status poll, and cleared by hotDisable.
	 */
	private Map<Long, AppAgentOperationStatus> deadIds = new ConcurrentHashMap<Long, AppAgentOperationStatus>();
	private CustomMemoryStructureRuleApplier customMemRuleApplier;
	/**
	 * Volatile so a write by hotEnable or hotDisable is seen by threads that read it without
	 * locking.
	 */
	private volatile boolean disabled = false;

	/**
	 * Builds each helper on the shared registry, scheduler and BCI engine. customMemRuleApplier is
	 * created first because the activity tracing service is given it, while the collection capture
	 * handler comes from getInstance instead of being built here.
	 */
	public JavaMemoryLeakDetectionService(ObjectRegistry objRegistry, IAgentScheduledExecutorService scheduler, IEventGenerationService eventService, IBCIEngineService bciEngine) {
		this.objRegistry = objRegistry;
		this.customMemRuleApplier = new CustomMemoryStructureRuleApplier(bciEngine);
		this.ats = new ActivityTracingService(scheduler, eventService, new ClassInstanceCreationRuleApplier(bciEngine), objRegistry, customMemRuleApplier, bciEngine);
		this.deepSizeOperationHandler = new ObjectDeepSizeOperationHandler(objRegistry, bciEngine, scheduler);
		this.objContentOperationsHandler = new ObjectContentOperationsHandler(objRegistry, scheduler, eventService);
		this.onDemandCollectionCaptureHandler = OnDemandCollectionCaptureHandler.getInstance();

		objRegistry.setObjectContentOperationsHandler(objContentOperationsHandler);
	}

	@Override
	public CustomMemoryStructureRuleApplier getRuleApplier() {
		return customMemRuleApplier;
	}

	/**
	 * Accepts every operation, so unknown names reach addOperations, which answers them as failed.
	 */
	public Collection<AppAgentOperation> filter(Collection<AppAgentOperation> list) {
		return list;
	}

	@Override
	public void hotEnable() {
		// Nothing is replayed on enable: operations accepted while disabled were never stored.
		disabled = false;
		ats.hotEnable();
		deepSizeOperationHandler.hotEnable();
		objContentOperationsHandler.hotEnable();
	}

	@Override
	public void hotDisable() {
		disabled = true;
		// Unreported failures are dropped; the status poll returns an empty map while disabled
		// anyway.
		deadIds.clear();
		ats.hotDisable();
		deepSizeOperationHandler.hotDisable();
		objContentOperationsHandler.hotDisable();
	}

	public Collection<AppAgentOperation> addOperations(Collection<AppAgentOperation> newOperations) {
		Collection<AppAgentOperation> processed = new ArrayList<AppAgentOperation>();
		// While disabled each operation is returned as processed, so the base manager stops
		// routing it, yet nothing is queued and no status is ever reported for it.
		if (disabled) {
			processed.addAll(newOperations);
			return processed;
		}
		// Filled across the loop and registered as one trace session after it, unlike the
		// four-argument handleActivityTraceOperation, which registers on each call.
		Map<ActivityTraceTarget, Integer> traceTargets = new HashMap<ActivityTraceTarget, Integer>();
		Collection<OperationInfo> deepSizeOperations = new ArrayList<OperationInfo>();
		for (AppAgentOperation newOperation : newOperations) {
			boolean processingAttempted = false;
			EntityDefinition def = newOperation.getAffectedEntity();
			// Without an affected entity no object has the id, so an operation that needs one fails
			// below like one whose object is gone.
			long addId = def == null ? -1L : def.getEntityId();
			// Computed for every operation, even though the collection-capture branch reads its
			// own properties instead.
			long durationInMillis = getDurationInMillis(newOperation);
			if ("OPERATION_TRACK_DEEP_SIZE".equals(newOperation.getOperationName())) {
				processingAttempted = handleDeepSizeOperation(addId, deepSizeOperations, durationInMillis, newOperation.getId());
			} else if ("OPERATION_CAPTURE_OBJECT_CONTENT_SUMMARY".equals(newOperation.getOperationName())) {
				processingAttempted = handleContentSummaryOperation(addId, newOperation.getOperationName(), durationInMillis, newOperation.getId());
			} else if ("OPERATION_DUMP_OBJECT_CONTENTS".equals(newOperation.getOperationName())) {
				processingAttempted = handleContentDumpOperation(addId, newOperation.getOperationName(), durationInMillis, newOperation.getId());
			} else if ("OPERATION_CAPTURE_COLLECTIONS".equals(newOperation.getOperationName())) {
				// Uses its own duration and age properties and always counts the operation as
				// processed.
				processingAttempted = handleCaptureCollectionOperation(newOperation);
			} else if ("OPERATION_TRACE_ACTIVITY".equals(newOperation.getOperationName())) {
				try {
					processingAttempted = handleActivityTraceOperation(addId, newOperation.getOperationName(), traceTargets, durationInMillis, newOperation.getId());
				} catch (Exception e) {
					// The exception is logged and the operation still counts as processed, so no
					// later service receives it and this branch adds no FAILED entry for it.
					logger.warn("Error adding activity trace operation", e);
					processingAttempted = true;
				}
			} else {
				// No service runs an operation of another name: it is answered as failed.
				logger.info("[" + newOperation.getOperationName() + "] operation not supported, id [" + newOperation.getId() + "]");
				deadIds.put(newOperation.getId(), AppAgentOperationStatus.FAILED);
				processingAttempted = true;
			}
			// With the handlers as written here, every branch leaves this true, so every operation
			// comes back as processed.
			if (processingAttempted) {
				processed.add(newOperation);
			}
		}
		// Each helper is called only when the batch produced work for it, so a batch without trace
		// targets opens no session.
		if (!traceTargets.isEmpty()) {
			ats.registerTraceSession(traceTargets);
		}
		if (!deepSizeOperations.isEmpty()) {
			deepSizeOperationHandler.addOperations(deepSizeOperations);
		}
		return processed;
	}

	/**
	 * Starts a session with a null operation id, so nothing in this class links its outcome to an
	 * operation; always returns true.
	 */
	public boolean handleCaptureCollectionOperation(int capturePeriodInMins, int ageInMins) {
		onDemandCollectionCaptureHandler.startOnDemandCollectionCaptureSession(null, capturePeriodInMins, ageInMins, true);
		return true;
	}

	private boolean handleCaptureCollectionOperation(AppAgentOperation newOperation) {
		NameValuePair[] props = newOperation.getProperties();
		// Without properties the session starts with the default duration and age.
		if (null != props && props.length > 0) {
			// Each property missing from the map falls back to the handler's constant; e.g.
			// duration-in-minutes=5 alone gives a 5-minute session with the default minimum age.
			// Values stay in minutes, unlike the millisecond durations other operations use.
			Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(props);
			Integer durationInMins = StringOperations.safeParseInteger(properties.get("duration-in-minutes"), OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS);
			Integer age = StringOperations.safeParseInteger(properties.get("age-in-minutes"), OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS);
			onDemandCollectionCaptureHandler.startOnDemandCollectionCaptureSession(newOperation.getId(), durationInMins, age, true);
		} else {
			onDemandCollectionCaptureHandler.startOnDemandCollectionCaptureSession(newOperation.getId(), OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURE_COLLECTION_DURATION_IN_MINS, OnDemandCollectionCaptureHandler.ON_DEMAND_CAPTURED_COLLECTION_MINIMUM_AGE_IN_MINS, true);
		}
		return true;
	}

	private boolean handleDeepSizeOperation(long addId, Collection<OperationInfo> deepSizeOperations, long durationInMillis, long operationId) {
		// An id with no instance info can't be tracked: it is reported as FAILED on the next poll.
		InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(addId);
		if (null != instanceInfo) {
			// The start time is taken now, and the duration comes from the operation's properties.
			deepSizeOperations.add(new OperationInfo(addId, System.currentTimeMillis(), durationInMillis, OperationInfo.OperationType.DEEP_SIZE, operationId));
		} else {
			deadIds.put(operationId, AppAgentOperationStatus.FAILED);
		}
		// Always true, so the operation is consumed whether it was queued or failed.
		return true;
	}

	/**
	 * Catches Throwable, Errors included, from the lookup or the queueing; the operation still
	 * counts as processed but may be left without a FAILED entry if the throw came before the put.
	 */
	public boolean handleContentSummaryOperation(long addId, String operationName, long durationInMillis, long operationId) {
		try {
			return _handleContentSummaryOperation(addId, operationName, durationInMillis, operationId);
		} catch (Throwable t) {
			logger.error("Error in triggering content operation", t);
			return true;
		}

	}

	private boolean _handleContentSummaryOperation(long addId, String operationName, long durationInMillis, long operationId) {

		// Only presence is checked here, unlike deep size and tracing, which need instance or
		// memory info.
		if (!objRegistry.isObjectPresentForId(addId)) {
			logger.info("[" + operationName + "] operation failed for id [" + addId + "]");
			deadIds.put(operationId, AppAgentOperationStatus.FAILED);
		} else {
			objContentOperationsHandler.addOperation(new OperationInfo(addId, System.currentTimeMillis(),
					durationInMillis, OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, operationId));
		}

		return true;
	}

	/**
	 * Same presence check as the summary path but with no Throwable guard, so an exception here
	 * reaches addOperations, which does not catch it for this name.
	 */
	public boolean handleContentDumpOperation(long addId, String operationName, long durationInMillis, long operationId) {
		if (!objRegistry.isObjectPresentForId(addId)) {
			logger.info("[" + operationName + "] operation failed for id [" + addId + "]");
			deadIds.put(operationId, AppAgentOperationStatus.FAILED);
		} else {
			objContentOperationsHandler.addOperation(new OperationInfo(addId, System.currentTimeMillis(),
					durationInMillis, OperationInfo.OperationType.OBJECT_CONTENT_DUMP, operationId));
		}

		return true;
	}

	/**
	 * Single-operation variant: builds its own target map, registers a session for it right away
	 * and swallows any Throwable.
	 */
	public boolean handleActivityTraceOperation(long addId, String operationName, long durationInMillis,
			long operationId) {
		try {
			return _handleActivityTraceOperation(addId, operationName, durationInMillis, operationId);
		} catch (Throwable e) {
			logger.warn("Error in triggering Trace operation ", e);
			return true;
		}
	}

	/**
	 * Picks the target the same way as the five-argument overload below, so a change to one body
	 * has to be made in the other as well.
	 */
	private boolean _handleActivityTraceOperation(long addId, String operationName, long durationInMillis,
			long operationId) throws ClassNotFoundException {
		Map<ActivityTraceTarget, Integer> traceTargets = new HashMap<ActivityTraceTarget, Integer>();
		InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(addId);
		if (null != instanceInfo) {
			traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR, addId,
					instanceInfo.getClassName(), operationId), (int) durationInMillis);
		} else {
			if (!objRegistry.isObjectPresentForId(addId)) {
				logger.info("[" + operationName + "] operation failed for id [" + addId + "]");
				deadIds.put(operationId, AppAgentOperationStatus.FAILED);
			} else {
				MemoryInfo info = objRegistry.getMemoryInfoForId(addId);
				String className = info.getClassName();
				if (info.isMap()) {
					traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR, addId,
							className, operationId), (int) durationInMillis);
				} else if (info.isCollection()) {
					traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
							addId, className, operationId), (int) durationInMillis);
				} else {
					// An object with neither instance info nor map or collection memory info is
					// traced only when its config type is MEMORY_STRUCTURE; otherwise no target is
					// added and no failure is recorded.
					Long configId = ((ObjectRegistry) objRegistry).getConfigIdForAddId(addId);
					if (null != configId) {
						ConfigurationInfo config = MemoryConfigCache.getConfigInfo(configId);
						if (config.getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
							traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR, addId, className, operationId), (int) durationInMillis);
						}
					}
				}
			}
		}
		if (!traceTargets.isEmpty()) {
			ats.registerTraceSession(traceTargets);
		}
		return true;
	}

	/**
	 * Converts minutes to milliseconds in int arithmetic, e.g. 15 gives 900000, and registers a
	 * one-target session at once without checking the disabled flag.
	 */
	public void handleActivityTraceForClassAndMethod(String className, String methodName, int durationInMins) {
		Map<ActivityTraceTarget, Integer> targets = new HashMap<ActivityTraceTarget, Integer>(1);
		targets.put(new ActivityTraceTarget(className, methodName), durationInMins * 60 * 1000);
		ats.registerTraceSession(targets);
	}

	@Override
	public void disableMIDSTracking() {
		ats.disableMIDSTracking();
	}

	@Override
	public void disableConstructorTracking() {
		ats.disableConstructorTracking();
	}

	@Override
	public void disableCollectionTracking() {
		ats.disableCollectionTracking();
	}

	/**
	 * Adds at most one target to the caller's map instead of registering it. Instance info gives a
	 * constructor target, and an absent object is marked FAILED. Otherwise a map gets a put
	 * target, a collection an add target, and anything else a cache target only under a
	 * MEMORY_STRUCTURE config.
	 */
	public boolean handleActivityTraceOperation(long addId, String operationName,
	                                            Map<ActivityTraceTarget, Integer> traceTargets,
	                                            long durationInMillis, long operationId) throws ClassNotFoundException {
		InstanceInfo instanceInfo = objRegistry.getInstanceTypeForId(addId);
		if (null != instanceInfo) {
			traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CONSTRUCTOR_ACCESSOR, addId,
					instanceInfo.getClassName(), operationId), (int)durationInMillis);
		} else {
			if (!objRegistry.isObjectPresentForId(addId)) {
				logger.info("["+operationName+"] operation failed for id ["+addId+"]");
				deadIds.put(operationId, AppAgentOperationStatus.FAILED);
			} else {
				MemoryInfo info = objRegistry.getMemoryInfoForId(addId);
				String className = info.getClassName();
				if (info.isMap()) {
					traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.MAP_PUT_ACCESSOR, addId,
									className, operationId), (int) durationInMillis);
				} else if (info.isCollection()) {
					traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.COLLECTION_ADD_ACCESSOR,
								addId, className, operationId), (int) durationInMillis);
				} else {
					Long configId = ((ObjectRegistry) objRegistry).getConfigIdForAddId(addId);
					if (null != configId) {
						ConfigurationInfo config = MemoryConfigCache.getConfigInfo(configId);
						if (config.getType() == ConfigurationInfo.Type.MEMORY_STRUCTURE) {
							traceTargets.put(new ActivityTraceTarget(ActivityTraceTargetType.CACHE_ACCESSOR, addId, className, operationId), (int) durationInMillis);
					    }
					}
			    }
			}
		}
		return true;
	}

	/**
	 * The object is not read: traces are collected for the fixed id -1.
	 */
	public void executeTraceForCustomClassMethod(Object obj) {
		if (disabled) {
			return;
		}
		ats.collectTraceForTargetIfEnabled(-1L);
	}

	/**
	 * Minutes from duration-in-minutes, defaulting to 10, times 60000; e.g. no properties gives
	 * 600000 ms and "3" gives 180000 ms.
	 */
	private long getDurationInMillis(AppAgentOperation newOperation) {
		int durationInMins = defaultActivityTraceDurationInMins;
		NameValuePair[] props = newOperation.getProperties();
		if (null != props && props.length > 0) {
			Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(props);
			durationInMins = StringOperations.safeParseInteger(properties.get("duration-in-minutes"), defaultActivityTraceDurationInMins);
		}
		// The product is int arithmetic widened only afterwards, so it is exact only for durations
		// up to 35791 minutes.
		long durationInMillis = durationInMins * 60 * 1000;
		return durationInMillis;
	}

	public void executeTraceOperationsIfAny(Object obj, int transformationId) {
		if (disabled) {
			return;
		}
		// The object's own id comes first and the class-name id is the fallback; an object known
		// by neither is ignored.
		Long id = objRegistry.getADDIdForObject(obj);
		if (null == id) {
			id = objRegistry.getADDIdForClassName(obj.getClass().getName());
			if (null == id) {
				return;
			}
		}
		ats.collectTraceForTargetIfEnabled(id);
	}

	public void executeDeepSizeOperationsIfAny(Object obj, int transformationId) {
		if (disabled) return;
		if (!ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled()) {
			return;
		}
		// Looked up by class name only; the size is measured only while instance monitoring is on
		// and a deep-size operation is queued for that id.
		Long id = objRegistry.getADDIdForClassName(obj.getClass().getName());
		if (null != id) {
			if (deepSizeOperationHandler.isAnyOperationQueued(id)) {
				objRegistry.monitorSize(obj, transformationId, ApplicationDiagnosticDataType.TRACKED_OBJECT);
			}
		}
	}

	public void cancelOperations(Collection<Long> cancelOperationForAddIds) {
		if (disabled) return;
		// Ids reach only the content and deep-size handlers; trace sessions and collection capture
		// sessions are not cancelled here.
		objContentOperationsHandler.cancelOperations(cancelOperationForAddIds);
		deepSizeOperationHandler.cancelOperations(cancelOperationForAddIds);
	}

	public Map<Long, AppAgentOperationStatus> getOperationStatusUpdates() {
		// While disabled, deadIds is left as it is.
		if (disabled) return Collections.emptyMap();
		Map<Long, AppAgentOperationStatus> status = new HashMap<Long, AppAgentOperationStatus>();
		// Later maps override earlier ones for the same id, so a helper's status replaces a FAILED
		// copied from deadIds.
		status.putAll(deadIds);
		status.putAll(ats.getOperationStatusUpdates());
		status.putAll(objContentOperationsHandler.getOperationStatus());
		status.putAll(deepSizeOperationHandler.getOperationStatus());
		status.putAll(onDemandCollectionCaptureHandler.getOperationStatusUpdates());
		// Cleared after copying, so each FAILED is reported on one poll only.
		deadIds.clear();
		return status;
	}

}
