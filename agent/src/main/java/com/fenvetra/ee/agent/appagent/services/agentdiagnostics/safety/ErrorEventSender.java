/*
 * Builds an ERROR-severity agent event with the subtype "Instrumentation Point Neutralized" for
 * one class, method and descriptor, then adds it to the transaction monitor's event service. The
 * timestamp is the current clock time corrected by the controller time-skew snapshot. The
 * three-argument form always uses the AGENT_DIAGNOSTICS event type.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.HashMap;
import java.util.Map;

public class ErrorEventSender {
    /**
     * These keys are used in the event detail map. Their values may be null, because HashMap
     * accepts null values.
     */
    public static final String CLASS_NAME = "Class Name";
    public static final String METHOD_NAME = "Method Name";
    public static final String METHOD_DESC = "Method Descriptor";

    void sendErrorEvent(String className, String methodName, String methodDescriptor) {
    	sendErrorEvent(className, methodName, methodDescriptor, EventType.AGENT_DIAGNOSTICS);
    }
    
    void sendErrorEvent(String className, String methodName, String methodDescriptor, EventType eventType) {
        AgentEventData agentEventData = new AgentEventData(getTimestamp(),
                NotificationSeverity.ERROR, eventType,
                getEventDetails(className, methodName, methodDescriptor),
                "Instrumentation Point Neutralized");
        agentEventData.setSubType("Instrumentation Point Neutralized");
        addApplicationEvent(agentEventData);
    }

    /**
     * Protected so a subclass can capture events instead of posting them to the event service.
     */
    protected void addApplicationEvent(AgentEventData toAdd) {
        TransactionMonitoringService.getTransactionMonitor().getEventService()
                .addApplicationEvent(toAdd);

    }

    private Map<String, String> getEventDetails(String className,
            String methodName, String methodDescriptor) {

        HashMap<String, String> result = new HashMap<String, String>();
        result.put(CLASS_NAME, className);
        result.put(METHOD_NAME, methodName);
        result.put(METHOD_DESC, methodDescriptor);
        // The map is wrapped as unmodifiable so that later readers of the event cannot change its
        // details.
        return CollectionHelper.unmodifiableMap(result);
    }

    /**
     * Needs the transaction monitor's config channel and skew handler to be available when an
     * event is built.
     */
    protected long getTimestamp() {
        ControllerTimeSkewSnapshot timeSkewSnapshot = TransactionMonitoringService
                .getTransactionMonitor().getConfigChannel().getSkewHandler()
                .getTimeSkewSnapshot();
        return timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
    }

}
