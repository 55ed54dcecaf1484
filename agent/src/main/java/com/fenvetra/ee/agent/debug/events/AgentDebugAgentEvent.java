package com.fenvetra.ee.agent.debug.events;

/**
 * The agent's own state changed (registered, disabled, ...).
 */
public class AgentDebugAgentEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    /**
     * No event object, so getEventObject returns null unless setEventObject is called.
     */
    public AgentDebugAgentEvent(String eventType) {
        super(eventType);
    }

    public AgentDebugAgentEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
