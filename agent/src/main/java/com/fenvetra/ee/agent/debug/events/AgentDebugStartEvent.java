package com.fenvetra.ee.agent.debug.events;

/**
 * The agent started.
 */
public class AgentDebugStartEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no event object; getEventObject returns null unless setEventObject is called.
     */
    public AgentDebugStartEvent(String eventType) {
        super(eventType);
    }

    public AgentDebugStartEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
