package com.fenvetra.ee.events;

/**
 * Standard event messages of the agent; their text comes from {@link EventMessageBundle}.
 */
public enum EventMessage {
    /**
     * Each constant needs text in EventMessageBundle, or its name is shown instead.
     */
    SERVER_STARTUP,
    JVM_CRASHED,
    APP_AGENT_MOVE_NODE_SUCCEEDED,
    APP_AGENT_MOVE_NODE_FAILED,
    APP_AGENT_RESET_SUCCEEDED,
    APP_AGENT_RESET_FAILED
}
