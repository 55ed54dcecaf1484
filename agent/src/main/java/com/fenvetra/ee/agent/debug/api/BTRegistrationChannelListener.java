/*
 * Receives both directions of the business transaction registration exchange, request and
 * response, each tagged with its Node and carrying the same event class.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;

public abstract interface BTRegistrationChannelListener
{
  public abstract void onBTRegistrationRequest(Node paramNode, AgentDebugBTRegistrationEvent paramAgentDebugBTRegistrationEvent);
  
  public abstract void onBTRegistrationResponse(Node paramNode, AgentDebugBTRegistrationEvent paramAgentDebugBTRegistrationEvent);
}
