package com.fenvetra.ee.agent.debug.spi;

import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;

/**
 * Hands agent events to an attached debugger.
 */
public interface IAgentDebugEventSenderBase {

    /**
     * False when no debugger listens for class transformation events.
     */
    boolean hasTransformationListener();

    /**
     * Hands a log line of the agent (level, message, optional error) to debuggers listening to logs.
     */
    void sendLogEvent(String level, Object message, Throwable t);

    /**
     * @return the debugger's answer to the event (e.g. a changed configuration), or null
     */
    Object onEvent(AgentDebugEvent event);
}
