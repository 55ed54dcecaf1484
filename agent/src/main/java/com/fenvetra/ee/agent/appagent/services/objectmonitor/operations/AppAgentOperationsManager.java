/*
 * Extends BaseAgentOperationsManager with an optional runbook service layered around the base
 * handling. addOperations splits runbook actions off before the base sees the rest.
 * cancelOperations and getOperationsStatusUpdate pass through to both the base and the runbook
 * service. hotEnable and hotDisable switch each distinct non-null service. The log capture and
 * thread dump slots may hold the same object, and an identity check keeps that object from being
 * switched twice.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The app agent's operations manager: agent log capture and thread dump capture go to one capture
 * handler, leak detection operations to the Java leak detection service, runbook actions (when a
 * runbook service is given) to the runbook service.
 */
public class AppAgentOperationsManager extends BaseAgentOperationsManager
{
    private final IAgentLogCaptureService logCaptureService;

    private final IAgentThreadDumpService threadDumpService;

    private final IMemoryLeakDetectionService leakDetectionService;

    /**
     * Null when the three-argument constructor is used; then every operation, cancel and status
     * update goes only through the base class.
     */
    private final IAgentOperationService runbookService;

    public AppAgentOperationsManager(IAgentLogCaptureService logCaptureService,
                                     IAgentThreadDumpService threadDumpService,
                                     IMemoryLeakDetectionService leakDetectionService)
    {
        this(logCaptureService, threadDumpService, leakDetectionService, null);
    }

    public AppAgentOperationsManager(IAgentLogCaptureService logCaptureService,
                                     IAgentThreadDumpService threadDumpService,
                                     IMemoryLeakDetectionService leakDetectionService,
                                     IAgentOperationService runbookService)
    {
        this.logCaptureService = logCaptureService;
        this.threadDumpService = threadDumpService;
        this.leakDetectionService = leakDetectionService;
        this.runbookService = runbookService;
    }

    @Override
    public void addOperations(Collection<AppAgentOperation> newOperations)
    {
        // Runbook actions first and kept from the others: leak detection takes every operation
        // left to it and needs an affected entity, which runbook actions lack.
        if (runbookService != null && newOperations != null)
        {
            // Runbook operations are picked by the runbook service's own filter. Copying into a
            // new list before removeAll leaves the caller's collection unchanged, and removeAll
            // relies on AppAgentOperation equality.
            Collection<AppAgentOperation> runbook = runbookService.filter(newOperations);
            runbookService.addOperations(runbook);
            newOperations = new ArrayList<AppAgentOperation>(newOperations);
            newOperations.removeAll(runbook);
        }
        // Receives either the caller's collection unchanged (no runbook service, or null input) or
        // the copy without runbook actions.
        super.addOperations(newOperations);
    }

    @Override
    public void cancelOperations(Collection<Long> cancelOperationForAddIds)
    {
        // The same ids go to the base and to the runbook service, since the caller does not say
        // which one owns an id.
        super.cancelOperations(cancelOperationForAddIds);
        if (runbookService != null)
        {
            runbookService.cancelOperations(cancelOperationForAddIds);
        }
    }

    @Override
    public Map<Long, AppAgentOperationStatus> getOperationsStatusUpdate()
    {
        Map<Long, AppAgentOperationStatus> status = super.getOperationsStatusUpdate();
        if (runbookService != null)
        {
            Map<Long, AppAgentOperationStatus> runbookStatus = runbookService.getOperationStatusUpdates();
            if (runbookStatus != null)
            {
                // putAll writes into the map returned by the base class, and a runbook status
                // replaces a base status for the same id.
                status.putAll(runbookStatus);
            }
        }
        return status;
    }

    @Override
    public void hotEnable()
    {
        if (logCaptureService != null)
        {
            logCaptureService.hotEnable();
        }
        // Skipped when the thread dump service is the same object as the log capture service,
        // which was already enabled just above.
        if (threadDumpService != null && threadDumpService != logCaptureService)
        {
            threadDumpService.hotEnable();
        }
        if (leakDetectionService != null)
        {
            leakDetectionService.hotEnable();
        }
        if (runbookService != null)
        {
            runbookService.hotEnable();
        }
    }

    @Override
    public void hotDisable()
    {
        if (logCaptureService != null)
        {
            logCaptureService.hotDisable();
        }
        // Same identity check as in hotEnable, so a shared capture handler is disabled once.
        if (threadDumpService != null && threadDumpService != logCaptureService)
        {
            threadDumpService.hotDisable();
        }
        if (leakDetectionService != null)
        {
            leakDetectionService.hotDisable();
        }
        if (runbookService != null)
        {
            runbookService.hotDisable();
        }
    }

    @Override
    public IAgentThreadDumpService getAgentThreadDumpService()
    {
        return threadDumpService;
    }

    @Override
    public IAgentLogCaptureService getAgentLogCaptureService()
    {
        return logCaptureService;
    }

    @Override
    public IMemoryLeakDetectionService getLeakDetectionService()
    {
        return leakDetectionService;
    }
}
