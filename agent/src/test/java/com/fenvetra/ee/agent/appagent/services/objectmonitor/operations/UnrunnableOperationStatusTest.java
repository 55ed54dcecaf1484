/*
 * Checks that an operation leak detection cannot run ends as FAILED in the manager's status
 * update, rather than throwing out of addOperations. A real JavaMemoryLeakDetectionService is
 * built on an ObjectRegistry allocated without its constructor. Its other collaborators are
 * proxies that return null from every method. The manager receives the service with null for its
 * other two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An operation leak detection can't run (an unknown name, no affected entity) is answered as
 * failed on the next status poll instead of failing the whole configuration answer.
 */
class UnrunnableOperationStatusTest
{
    /**
     * Builds a proxy of the given interface whose every method returns null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> type)
    {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
    }

    @Test
    void operationWithUnknownNameAndNoEntityIsReportedFailed() throws Exception
    {
        // Unsafe.allocateInstance creates an ObjectRegistry without running any constructor, so
        // all of its fields keep their default values.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        ObjectRegistry registry = (ObjectRegistry) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, ObjectRegistry.class); // empty: only stored by the service
        JavaMemoryLeakDetectionService leakDetection = new JavaMemoryLeakDetectionService(registry,
                nothing(IAgentScheduledExecutorService.class), nothing(IEventGenerationService.class), nothing(IBCIEngineService.class));
        AppAgentOperationsManager manager = new AppAgentOperationsManager(null, null, leakDetection);

        AppAgentOperation op = new AppAgentOperation();
        op.setId(11);
        // The service does not know this name, and no affected entity is set.
        op.setOperationName("OPERATION_NOT_KNOWN");
        manager.addOperations(List.of(op));

        // The status for id 11 is expected to be FAILED on the first poll.
        assertEquals(AppAgentOperationStatus.FAILED, manager.getOperationsStatusUpdate().get(11L));
    }
}
