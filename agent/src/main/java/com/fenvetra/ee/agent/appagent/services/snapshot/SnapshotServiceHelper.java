/*
 * Builds and publishes diagnostic-session events for the slow and the error snapshot policies.
 * Both methods create a warning-severity DiagnosticSessionEventData for a single transaction id
 * and for this node as an application component node. They differ only in the SnapshotPolicy
 * constant whose name is placed in the event.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.sla.SnapshotCollectionConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.events.DiagnosticSessionEventData;
import com.fenvetra.ee.util.enums.EnumHelper;

public class SnapshotServiceHelper
{
    /**
     * startTime serves as both the event time and the session start. The session end adds the
     * configured duration converted from minutes to milliseconds, so a 10-minute config starting
     * at 1,000 ms ends at 601,000 ms.
     */
    public static void sendSlowDiagSessionEvent(IEventHandler eventHandler, long transactionId, SnapshotCollectionConfig collectionConfig, String diagSessionMsg, long startTime, String diagSessionId)
    {
        DiagnosticSessionEventData diagSessionEventData = new DiagnosticSessionEventData(startTime,
                NotificationSeverity.WARN, EventType.DIAGNOSTIC_SESSION, diagSessionMsg,
                new long[] { transactionId }, startTime + collectionConfig.getDurationInMins() * 60 * 1000,
                diagSessionId, EnumHelper.getNameForEnumConstant(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION,
                        SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION),
                new EntityDefinition(EntityType.APPLICATION_COMPONENT_NODE, TransactionMonitoringService.getNodeID()));
        // The event goes to addApplicationEventIgnoreLimits on the event service returned by the
        // handler.
        eventHandler.getEventService().addApplicationEventIgnoreLimits(diagSessionEventData);
    }
    
    /**
     * Same layout as the slow-session event but named after ERROR_DIAGNOSTIC_SESSION, so any
     * change to the event's fields has to be made in both methods.
     */
    public static void sendErrorDiagSessionEvent(IEventHandler eventHandler, long transactionId, SnapshotCollectionConfig collectionConfig, String diagSessionMsg, long startTime, String diagSessionId)
    {
        DiagnosticSessionEventData diagSessionEventData = new DiagnosticSessionEventData(startTime,
                NotificationSeverity.WARN, EventType.DIAGNOSTIC_SESSION, diagSessionMsg,
                new long[] { transactionId }, startTime + collectionConfig.getDurationInMins() * 60 * 1000,
                diagSessionId, EnumHelper.getNameForEnumConstant(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION,
                        SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION),
                new EntityDefinition(EntityType.APPLICATION_COMPONENT_NODE, TransactionMonitoringService.getNodeID()));
        eventHandler.getEventService().addApplicationEventIgnoreLimits(diagSessionEventData);
    }
}
