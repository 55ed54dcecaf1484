/*
 * Operation service for memory-leak work. Beside the common operation flow it offers direct
 * handlers for collection capture, content summary, content dump and activity tracing, callbacks
 * taking an object and a transformation id, and switches that turn off single kinds of tracking.
 * It also hands out its custom memory-structure rule applier.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.CustomMemoryStructureRuleApplier;

public interface IMemoryLeakDetectionService extends IAgentOperationService {

	CustomMemoryStructureRuleApplier getRuleApplier();

	boolean handleCaptureCollectionOperation(int capturePeriodInMins, int ageInMins);

	boolean handleContentSummaryOperation(long addId, String operationName, long durationInMillis, long operationId);

	void executeTraceOperationsIfAny(Object obj, int transformationId);

	void executeDeepSizeOperationsIfAny(Object obj, int transformationId);

	boolean handleActivityTraceOperation(long addId, String operationName, long durationInMillis, long operationId);

	void executeTraceForCustomClassMethod(Object object);

	boolean handleContentDumpOperation(long addId, String operationName, long durationInMillis, long operationId);

	void handleActivityTraceForClassAndMethod(String className, String methodName, int durationInMins);

	void disableMIDSTracking();

	void disableConstructorTracking();

	void disableCollectionTracking();
}
