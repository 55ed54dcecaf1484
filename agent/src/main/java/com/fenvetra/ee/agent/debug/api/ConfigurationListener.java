/*
 * Observes config requests and responses for each Node. Each callback returns a String-to-Object
 * HashMap, the same type that AgentDebugConfigEvent.getPayload returns.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;

import java.util.HashMap;

public abstract interface ConfigurationListener
  extends DoNotObfuscate
{
  public abstract HashMap<String, Object> onConfigRequest(Node paramNode, AgentDebugConfigEvent paramAgentDebugConfigEvent);
  
  public abstract HashMap<String, Object> onConfigResponse(Node paramNode, AgentDebugConfigEvent paramAgentDebugConfigEvent);
}
