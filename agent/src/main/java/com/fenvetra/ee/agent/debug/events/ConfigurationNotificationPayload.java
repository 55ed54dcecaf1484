package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

/**
 * What a configuration notification says: a value (e.g. "agent_config_update_successful" or
 * "success") and, for an applied configuration, the id that ties it to the debugger's request.
 */
public class ConfigurationNotificationPayload implements AgentDebugSerializable {

    private static final long serialVersionUID = 1L;

    private final String value;
    private final int correlationId;

    public ConfigurationNotificationPayload(String value) {
        // -1 means no correlation id, and toString then prints the value alone.
        this(value, -1);
    }

    public ConfigurationNotificationPayload(String value, int correlationId) {
        this.value = value;
        this.correlationId = correlationId;
    }

    public String getValue() {
        return value;
    }

    public int getCorrelationId() {
        return correlationId;
    }

    @Override
    public String toString() {
        // Example: value "success" with id 7 prints "success (7)". Id 0 is still printed; only
        // negative ids are left out.
        return value + (correlationId >= 0 ? " (" + correlationId + ")" : "");
    }
}
