/*
 * Observes snapshot activity for each Node: a snapshot starting, a snapshot failing to start, and
 * the data it collected.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

public abstract interface SnapshotListener
  extends DoNotObfuscate
{
  /**
   * Data arrives as a RequestSegmentData rather than as a snapshot event, unlike the other two
   * callbacks.
   */
  public abstract void onSnapshotData(Node paramNode, RequestSegmentData paramRequestSegmentData);
  
  public abstract void onSnapshotStarted(Node paramNode, AgentDebugSnapshotEvent paramAgentDebugSnapshotEvent);
  
  public abstract void onSnapshotFailedToStart(Node paramNode, AgentDebugSnapshotEvent paramAgentDebugSnapshotEvent);
}
