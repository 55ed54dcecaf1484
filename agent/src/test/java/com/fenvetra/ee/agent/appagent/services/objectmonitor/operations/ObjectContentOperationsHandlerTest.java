/*
 * Checks that an object content operation added after hotDisable is reported CANCELLED on the
 * first getOperationStatus call, and not again on the next.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Statuses of object content operations are reported once, on the next status poll.
 */
class ObjectContentOperationsHandlerTest
{
    @Test
    void operationCancelledWhileDisabledIsReportedOnce()
    {
        ObjectContentOperationsHandler handler = new ObjectContentOperationsHandler(null, null, null);
        // The handler is disabled before the operation arrives, so the operation is expected to be
        // cancelled rather than run.
        handler.hotDisable();
        handler.addOperation(new OperationInfo(OperationInfo.OperationType.OBJECT_CONTENT_SUMMARY, 21L));

        Map<Long, AppAgentOperationStatus> status = handler.getOperationStatus();
        assertEquals(AppAgentOperationStatus.CANCELLED, status.get(21L));
        // The second poll is empty, because each status is handed out once.
        assertTrue(handler.getOperationStatus().isEmpty());
    }
}
