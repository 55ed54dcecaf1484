package com.fenvetra.ee.agent.debug.events;

/**
 * Base of the debugger events: kind, object and the time the event was made.
 */
public class AgentDebugEventBase implements AgentDebugEvent {

    private static final long serialVersionUID = 1L;

    private final String eventType;
    private Object eventObject;
    private final long timestamp;

    public AgentDebugEventBase(String eventType) {
        this(eventType, null);
    }

    public AgentDebugEventBase(String eventType, Object eventObject) {
        this.eventType = eventType;
        this.eventObject = eventObject;
        // Taken once here. setEventObject does not change it, so it dates the event and not its
        // current object.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    @Override
    public Object getEventObject() {
        return eventObject;
    }

    public void setEventObject(Object eventObject) {
        this.eventObject = eventObject;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The object's own toString is used, so a large payload prints in full and null prints as
        // "null".
        return getClass().getSimpleName() + "[" + eventType + ", " + eventObject + "]";
    }
}
