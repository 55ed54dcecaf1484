/*
 * Reports a failed thread dump operation to the controller. Three entry points, for a thrown
 * error, missing properties and a full pending queue, each supply a fixed message. They pass it to
 * the operation overload, which reads "policy-id" from the properties and unpacks the operation's
 * GUIDs and id. The final overload logs a warning and builds an ERROR-severity
 * THREAD_DUMP_ACTION_FAILED event aimed at this agent's node. It attaches every non-null
 * identifier as a correlation ID and passes the event to an ErrorSender on the global agent
 * scheduler. The class holds no state, so the calls can come in any order.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentServiceContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.Map;

public final class ThreadDumpCaptureEventHandler {
	  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ops.logs.ThreadDumpCaptureEventHandler");	
	
    protected static void notifyErrorOccurred(AppAgentOperation operation, Map<String, String> properties, Throwable t, IAgentServiceContext context) {
    	String message = "Error occurred during thread dump execution";
    	notifyOperationFailed(message, t, operation, properties, context);
    }    
    protected static void notifyMissingConfiguration(AppAgentOperation operation, Map<String, String> properties, IAgentServiceContext context) {
    	String message = "No properties specified for operation. This will not be executed.";
    	notifyOperationFailed(message, null, operation, properties, context);
    }
    protected static void notifyOperationToBeSkipped(AppAgentOperation operation, Map<String, String> properties, IAgentServiceContext context) {
    	String message = "Pending thread dumps at capacity. Operation will not be executed.";
    	notifyOperationFailed(message, null, operation, properties, context);
    }    
    
    /**
     * op must not be null. properties may be null, and then no policy correlation is added.
     */
    protected static void notifyOperationFailed(String message, Throwable t, AppAgentOperation op, Map<String, String> properties, IAgentServiceContext context) {
    	String policyId = null;
    	if (properties!=null) {
    		policyId = properties.get("policy-id");
    	}
    	notifyOperationFailed(message, t, op.getActionGUID(), op.getEventGUID(), op.getRsdGUID(), op.getId(), policyId, context);
    }    
    /**
     * The stack trace is logged only when t is non-null. Both overloads always go on to send the
     * event.
     */
    protected static void notifyOperationFailed(String message, Throwable t, String actionGUID, String eventGUID, String rsdGUID, long operationId, String policyId, IAgentServiceContext context) {
    	if (t!=null) {
    		logger.warn(message, t);
    	} else {
    		logger.warn(message);
    	}
        AgentEventData event = new AgentEventData();
        event.setTimestamp(ClockUtils.getCurrentTime());
        event.setNotificationSeverity(NotificationSeverity.ERROR);
        event.setType(EventType.THREAD_DUMP_ACTION_FAILED);
        event.setSummary(message);
        // This node ID serves twice: as the triggered entity's ID and as the NODE_ID correlation
        // value.
        long nodeID = context.getKernel().getConfigManager().getIConfigChannel().getNodeID();
        // set the node ID
        EntityDefinition triggeredEntity = new EntityDefinition();
        triggeredEntity.setEntityType(EntityType.APPLICATION_COMPONENT_NODE);
        triggeredEntity.setEntityId(nodeID);
        event.setTriggeredEntity(triggeredEntity);

        // put any action that contains multiple procedures under a common GUID        
        addCorrelationIdToEvent(event, actionGUID, EventCorrelationType.ACTION_EXECUTION_GUID);
        // put any operation that contains multiple procedures under a common id
        addCorrelationIdToEvent(event, String.valueOf(operationId), EventCorrelationType.OPERATION_ID);
        // put an id for the node where the operation is executing into all procedures        
        addCorrelationIdToEvent(event, String.valueOf(nodeID), EventCorrelationType.NODE_ID);        
		// put eventGUID onto the event
        addCorrelationIdToEvent(event, eventGUID, EventCorrelationType.PARENT_EVENT_ID);
        // pass through the rsdGUID
        addCorrelationIdToEvent(event, rsdGUID, EventCorrelationType.PARENT_RSD_ID);
        // pass through the policyID
        addCorrelationIdToEvent(event, policyId, EventCorrelationType.POLICY_ID);

        // collect the execution properties into a map
        Map<String, String> details = new HashMap<String, String>();
        addToEventDetails(details, "operation-id", String.valueOf(operationId));
        addToEventDetails(details, "action-guid", actionGUID);
        addToEventDetails(details, "event-guid", eventGUID);
        addToEventDetails(details, "rsd-guid", rsdGUID);
        addToEventDetails(details, "policy-id", policyId);
        
		// Sending is handed to ErrorSender together with the shared agent scheduler. Its retry or
		// scheduling behaviour belongs to that class.
		IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        ErrorSender errorSender = new ErrorSender(event, scheduler);
        errorSender.attemptToSend();
    }    	
    /**
     * Only a null key is skipped. A null value is still stored under its key.
     */
    private static void addToEventDetails(Map<String, String> details, String key, String value) {
    	if (key!=null) {
    		details.put(key, value);
    	}
    }
    /**
     * A null id is dropped, so the event carries only the identifiers that are actually known.
     */
    private static void addCorrelationIdToEvent(AgentEventData event, String id, EventCorrelationType correlationType) {
    	if (id!=null) {
    		event.addCorrelationID(id, correlationType);
    	}
	}

}
