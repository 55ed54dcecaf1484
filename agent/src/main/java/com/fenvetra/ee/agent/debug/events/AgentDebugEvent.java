package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.agent.debug.AgentDebugSerializable;

/**
 * Something the agent tells an attached debugger: a kind and an object describing it.
 */
public interface AgentDebugEvent extends AgentDebugSerializable {

    String getEventType();

    Object getEventObject();

    /**
     * For AgentDebugEventBase, wall-clock milliseconds taken at construction.
     */
    long getTimestamp();
}
