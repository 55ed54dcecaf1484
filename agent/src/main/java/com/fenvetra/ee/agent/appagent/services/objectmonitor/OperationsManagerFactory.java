/*
 * Assembles the operations manager from the object monitoring service's collaborators. One
 * CaptureOperationHandler is built from the service context, install manager and scheduler. A
 * JavaMemoryLeakDetectionService is built from the registry, scheduler, event service and BCI
 * engine, and a new RunbookOperationService completes the set. The scheduler is shared by the
 * capture handler and the leak detection service.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.RunbookOperationService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.CaptureOperationHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.AppAgentOperationsManager;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.operations.JavaMemoryLeakDetectionService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IAgentOperationsManager;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Builds the operations manager the object monitoring service hands controller operations to: one
 * capture handler serves agent log capture and thread dumps, the Java leak detection service
 * serves memory operations, the runbook service runs runbook (JMX) actions.
 */
public final class OperationsManagerFactory
{
    /**
     * Holds only a static factory method, so instances are not created.
     */
    private OperationsManagerFactory()
    {
    }

    public static IAgentOperationsManager createOperationsManager(ObjectRegistry objectRegistry,
                                                                  IAgentScheduledExecutorService scheduler,
                                                                  IEventGenerationService eventService,
                                                                  IBCIEngineService bciEngine,
                                                                  IAgentServiceContext serviceContext,
                                                                  IAgentInstallManager installManager)
    {
        // This single handler fills both the log capture and the thread dump slots, so it must
        // implement both interfaces. AppAgentOperationsManager compares the two by identity so the
        // handler is toggled once.
        CaptureOperationHandler captureHandler = new CaptureOperationHandler(serviceContext, installManager, scheduler);
        JavaMemoryLeakDetectionService leakDetectionService =
            new JavaMemoryLeakDetectionService(objectRegistry, scheduler, eventService, bciEngine);
        // The four-argument constructor is used so that runbook actions are split off and routed
        // to the runbook service.
        return new AppAgentOperationsManager(captureHandler, captureHandler, leakDetectionService, new RunbookOperationService());
    }
}
