/*
 * Maps each standard EventMessage to its text in one shared instance. The private constructor
 * fills the map eagerly, getMessage reads it, and nothing changes it after construction.
 */
package com.fenvetra.ee.events;

import java.util.EnumMap;
import java.util.Map;

/**
 * Text of the standard event messages.
 */
public final class EventMessageBundle {

    private static final EventMessageBundle BUNDLE = new EventMessageBundle();

    private final Map<EventMessage, String> messages = new EnumMap<EventMessage, String>(EventMessage.class);

    private EventMessageBundle() {
        messages.put(EventMessage.SERVER_STARTUP, "App Server Agent started on ");
        messages.put(EventMessage.JVM_CRASHED, "The JVM of this node crashed");
        messages.put(EventMessage.APP_AGENT_MOVE_NODE_SUCCEEDED, "The node was moved to its new application or tier");
        messages.put(EventMessage.APP_AGENT_MOVE_NODE_FAILED, "The node could not be moved to its new application or tier");
        messages.put(EventMessage.APP_AGENT_RESET_SUCCEEDED, "The agent was reset and registered again");
        messages.put(EventMessage.APP_AGENT_RESET_FAILED, "The agent could not be reset");
    }

    public static EventMessageBundle getBundle() {
        return BUNDLE;
    }

    /**
     * The message's text; its name when it has none.
     */
    public String getMessage(EventMessage message) {
        String text = messages.get(message);
        // A constant with no text falls back to its enum name. A null message finds no text and
        // then throws NullPointerException from message.name().
        return text != null ? text : message.name();
    }
}
