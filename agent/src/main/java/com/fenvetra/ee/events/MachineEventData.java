package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event about the machine the agent runs on (its machine id travels with the event).
 */
public class MachineEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    /**
     * The machine's id. There is no setter, so it is 0 for an event made with the no-argument
     * constructor.
     */
    private long machineId;

    public MachineEventData() {
    }

    public MachineEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details,
                            String summary, long machineId) {
        super(timestamp, severity, type, details, summary);
        this.machineId = machineId;
    }

    public long getMachineId() {
        return machineId;
    }
}
