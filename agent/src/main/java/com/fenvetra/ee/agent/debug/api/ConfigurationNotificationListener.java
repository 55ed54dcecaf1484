/*
 * Receives one-way config notifications. An AgentDebugConfigEvent built from a
 * ConfigurationNotificationPayload is flagged non-sync, and unlike ConfigurationListener, this
 * callback returns nothing.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;

public abstract interface ConfigurationNotificationListener
  extends DoNotObfuscate
{
  public abstract void onNotification(Node paramNode, AgentDebugConfigEvent paramAgentDebugConfigEvent);
}
