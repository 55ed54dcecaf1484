package com.fenvetra.ee.agent.debug.events;

/**
 * A debugger asks the agent for data (the object names what).
 */
public class AgentDebugQueryEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    /**
     * Without an object the query names nothing, and getEventObject returns null.
     */
    public AgentDebugQueryEvent(String eventType) {
        super(eventType);
    }

    public AgentDebugQueryEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
