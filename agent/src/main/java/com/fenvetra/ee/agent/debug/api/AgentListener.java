/*
 * Callbacks for the agent lifecycle: start, first registration and re-registration, each with
 * success and failure, and shutdown.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.events.AgentDebugAgentEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugStartEvent;

public abstract interface AgentListener
  extends DoNotObfuscate
{
  /**
   * The start callback gets only the start event, while every other callback here also names the
   * Node the event came from.
   */
  public abstract void onAgentStart(AgentDebugStartEvent paramAgentDebugStartEvent);
  
  public abstract void onAgentRegistrationSuccessful(Node paramNode, AgentDebugAgentEvent paramAgentDebugAgentEvent);
  
  public abstract void onAgentRegistrationFailure(Node paramNode, AgentDebugAgentEvent paramAgentDebugAgentEvent);
  
  public abstract void onAgentReRegistrationSuccessful(Node paramNode, AgentDebugAgentEvent paramAgentDebugAgentEvent);
  
  public abstract void onAgentReRegistrationFailure(Node paramNode, AgentDebugAgentEvent paramAgentDebugAgentEvent);
  
  public abstract void onAgentShutdown(Node paramNode, AgentDebugAgentEvent paramAgentDebugAgentEvent);
}
