/*
 * Checks that AppAgentOperationsManager runs a runbook operation through the runbook service and
 * keeps it away from leak detection. Leak detection is a dynamic proxy: filter returns its
 * argument unchanged, and addOperations records each operation and reads its affected entity's id.
 * An operation without an entity would therefore fail there. The runbook side is an IActionHandler
 * that records what it executes and always reports success.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.RunbookOperationService;
import com.fenvetra.ee.agent.runbook.ActionResult;
import com.fenvetra.ee.agent.runbook.IActionHandler;
import com.fenvetra.ee.agent.runbook.IActionResponder;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runbook actions come in the same list as the object monitoring operations; leak detection takes
 * every operation left to it and needs each to name an affected entity, which runbook actions don't.
 */
class AppAgentOperationsManagerTest
{
    /**
     * Builds an operation with only an id and a name; no affected entity is set.
     */
    private static AppAgentOperation operation(long id, String name)
    {
        AppAgentOperation op = new AppAgentOperation();
        op.setId(id);
        op.setOperationName(name);
        return op;
    }

    @Test
    void runbookActionsRunAndDoNotReachLeakDetection()
    {
        List<AppAgentOperation> seenByLeakDetection = new ArrayList<AppAgentOperation>();
        IMemoryLeakDetectionService leakDetection = (IMemoryLeakDetectionService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IMemoryLeakDetectionService.class }, (proxy, method, args) -> {
                    if (method.getName().equals("filter"))
                    {
                        // filter hands its argument back as is, so the proxy itself drops nothing.
                        return args[0];
                    }
                    if (method.getName().equals("addOperations"))
                    {
                        for (AppAgentOperation op : (Collection<AppAgentOperation>) args[0])
                        {
                            seenByLeakDetection.add(op);
                            op.getAffectedEntity().getEntityId(); // as the leak detection service does
                        }
                        return args[0];
                    }
                    // Every other proxied method returns null.
                    return null;
                });
        List<AppAgentOperation> run = new ArrayList<AppAgentOperation>();
        IActionHandler handler = new IActionHandler()
        {
            public ActionResult execute(AppAgentOperation op)
            {
                run.add(op);
                // Reports success and does nothing else.
                return ActionResult.getSuccessfulActionResult();
            }

            public void disableNotifications()
            {
            }

            public IActionResponder getResponder()
            {
                return null;
            }
        };
        // The first two manager arguments are null. The fourth wires the runbook service to the
        // recording handler.
        AppAgentOperationsManager manager = new AppAgentOperationsManager(null, null, leakDetection, new RunbookOperationService(handler));

        AppAgentOperation action = operation(7, RunbookOperationService.OPERATION_RUNBOOK_JMX_ACTION);
        manager.addOperations(Arrays.asList(action));

        // The expectations in turn: the action ran exactly once, it never reached leak detection,
        // and it is reported successful under id 7.
        assertEquals(List.of(action), run);
        assertEquals(List.of(), seenByLeakDetection);
        assertEquals(AppAgentOperationStatus.SUCCESSFUL, manager.getOperationsStatusUpdate().get(7L));
    }
}
