package com.fenvetra.ee.agent.debug.events;

/**
 * Top summary statistics were sent to the controller (the object is the items).
 */
public class AgentDebugTSSEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    public AgentDebugTSSEvent(String eventType) {
        super(eventType);
    }

    /**
     * The items are stored as the event object by reference. Null is allowed.
     */
    public AgentDebugTSSEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
