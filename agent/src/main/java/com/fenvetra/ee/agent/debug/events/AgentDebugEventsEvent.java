package com.fenvetra.ee.agent.debug.events;

/**
 * Agent events were sent to the controller (the object is the timeslice of events).
 */
public class AgentDebugEventsEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    public AgentDebugEventsEvent(String eventType) {
        super(eventType);
    }

    /**
     * The event object is stored as given, by reference. Null is allowed.
     */
    public AgentDebugEventsEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
