/*
 * Answers a transient business transaction config response by returning a list of match point
 * configs; unlike the other listeners, the callback gets no Node.
 */
package com.fenvetra.ee.agent.debug.api;

import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

public abstract interface TransientChannelListener
{
  public abstract List<TransactionMatchPointConfig> onTransientBTConfigResponse(AgentDebugTransientOperationEvent paramAgentDebugTransientOperationEvent);
}
