/*
 * Declares the lifecycle of an agent-side debugger (init with the agent kernel, reset and
 * shutdown) plus entry points for incoming events and queries.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugQueryEvent;

public abstract interface AgentDebugger
{
  public abstract void reset();
  
  public abstract void shutdown();
  
  /**
   * Returns an AgentDebugEvent, so a caller carries on with the returned event rather than the one
   * passed in.
   */
  public abstract AgentDebugEvent onEvent(AgentDebugEvent paramAgentDebugEvent);
  
  public abstract void handleAgentQuery(AgentDebugQueryEvent paramAgentDebugQueryEvent, IDestination paramIDestination, String paramString);
  
  public abstract void init(IAgentKernel paramIAgentKernel)
    throws Exception;
}
