/*
 * Receives log events for each Node; the event carries a level, a message and an optional stack
 * trace string.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugLogEvent;

public abstract interface LogListener
{
  public abstract void onLog(Node paramNode, AgentDebugLogEvent paramAgentDebugLogEvent);
}
