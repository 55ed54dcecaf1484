package com.fenvetra.ee.agent.debug.events;

/**
 * A live (transient) operation was received or answered (the object is its data).
 */
public class AgentDebugTransientOperationEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    public AgentDebugTransientOperationEvent(String eventType) {
        super(eventType);
    }

    public AgentDebugTransientOperationEvent(String eventType, Object eventObject) {
        super(eventType, eventObject);
    }
}
