/*
 * Contract for the component that runs agent operations: callers pass in batches of controller
 * operations, cancel them by id, and poll for status changes keyed by operation id. It can be
 * switched on and off at runtime and hands out its leak-detection, log-capture and thread-dump
 * services.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IAgentLogCaptureService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IAgentThreadDumpService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.IMemoryLeakDetectionService;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Collection;
import java.util.Map;

/**
 * Interface to abstract operation service
 */
public interface IAgentOperationsManager
{
    void addOperations(Collection<AppAgentOperation> operations);
    void cancelOperations(Collection<Long> operationIds);
    /**
     * Returns the current status for each operation id as a map from id to status.
     */
    Map<Long, AppAgentOperationStatus> getOperationsStatusUpdate();
    void hotEnable();
    void hotDisable();
    /**
     * get the instance of IMemoryLeakDetectionService which is part of IAgentOperationsManager.
     */
    IMemoryLeakDetectionService getLeakDetectionService();
    IAgentLogCaptureService getAgentLogCaptureService();
    IAgentThreadDumpService getAgentThreadDumpService();
}
