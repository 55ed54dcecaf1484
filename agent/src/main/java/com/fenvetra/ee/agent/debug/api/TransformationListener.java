/*
 * Receives transformation events for each Node, with separate callbacks for a transformation that
 * happened and one that was skipped.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;

public abstract interface TransformationListener
{
  public abstract void onTransform(Node paramNode, AgentDebugTransformationEvent paramAgentDebugTransformationEvent);
  
  public abstract void onTransformationSkipped(Node paramNode, AgentDebugTransformationEvent paramAgentDebugTransformationEvent);
}
