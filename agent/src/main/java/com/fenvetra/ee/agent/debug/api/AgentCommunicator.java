/*
 * Defines the contract of a hub that gathers debug data from agent nodes and passes events on to
 * typed listeners. The read methods return maps keyed by Node, so one call covers every node the
 * implementation tracks. Each listener type has a matching addListener and removeListener
 * overload. Each handle method takes one event class whose name matches a listener type, which
 * lets an implementation route an event to listeners of that kind. Config events and default
 * listeners also take an IDestination, the reply target type used by the message layer.
 */
package com.fenvetra.ee.agent.debug.api;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.debug.Node;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugSnapshotEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransientOperationEvent;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugConfigEvent;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugLogEvent;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugMetricEvent;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

import java.util.List;
import java.util.Map;

public interface AgentCommunicator
  extends IAgentCommunicator
{
  public abstract List<Node> getNodes();
  
  /**
   * Nested first by node, then by a String key, with each entry holding a list of business
   * transaction definitions.
   */
  public abstract Map<Node, Map<String, List<BusinessTransaction>>> getBusinessTransactions();
  
  public abstract Map<Node, Map<String, Long>> getMetrics();
  
  /**
   * Exit call counts for each node, grouped under a String key and then by ExitCallInfo.
   */
  public abstract Map<Node, Map<String, Map<ExitCallInfo, Long>>> getExits();
  
  /**
   * Current-minute thresholds for each node, keyed by a Long within each node.
   */
  public abstract Map<Node, Map<Long, BTCurrentMinuteThresholds>> getThresholds();
  
  /**
   * Returns Object, so callers must know the concrete result type that the implementation
   * produces.
   */
  public abstract Object reportMetric(String paramString, long paramLong);
  
  public abstract void addListener(SnapshotListener paramSnapshotListener);
  
  public abstract void addListener(LogListener paramLogListener);
  
  public abstract void addListener(MetricListener paramMetricListener);
  
  public abstract void addListener(ConfigurationListener paramConfigurationListener);
  
  public abstract void addListener(BTRegistrationChannelListener paramBTRegistrationChannelListener);
  
  public abstract void addListener(TransformationListener paramTransformationListener);
  
  public abstract void addListener(ConfigurationNotificationListener paramConfigurationNotificationListener);
  
  public abstract void addListener(TransientChannelListener paramTransientChannelListener);
  
  public abstract void removeListener(ConfigurationListener paramConfigurationListener);
  
  public abstract void removeListener(TransformationListener paramTransformationListener);
  
  public abstract void removeListener(ConfigurationNotificationListener paramConfigurationNotificationListener);
  
  public abstract void removeListener(MetricListener paramMetricListener);
  
  public abstract void removeListener(SnapshotListener paramSnapshotListener);
  
  public abstract void removeListener(BTRegistrationChannelListener paramBTRegistrationChannelListener);
  
  public abstract void removeListener(TransientChannelListener paramTransientChannelListener);
  
  public abstract void removeListener(AgentListener paramAgentListener);
  
  public abstract void removeListener(LogListener paramLogListener);
  
  /**
   * Registration for AgentListener sits apart from the other overloads but follows the same add
   * and remove pairing.
   */
  public abstract void addListener(AgentListener paramAgentListener);
  
  public abstract void startListeningToAgentEvents();
  
  public abstract void cleanupListenersOnAgents();
  
  public abstract void shutdown();
  
  /**
   * Same shape as getMetrics: a String-keyed count for each node.
   */
  public abstract Map<Node, Map<String, Long>> getErrors();
  
  public abstract void handleAgentEvent(AgentDebugEvent paramAgentDebugEvent);
  
  public abstract void handleTransformationEvent(AgentDebugTransformationEvent paramAgentDebugTransformationEvent);
  
  public abstract void handleLogEvent(AgentDebugLogEvent paramAgentDebugLogEvent);
  
  public abstract void handleMetricEvent(AgentDebugMetricEvent paramAgentDebugMetricEvent);
  
  /**
   * Unlike the other handlers, this one also receives an IDestination, the same reply target type
   * that IMessage.setReplyTo accepts.
   */
  public abstract void handleConfigEvent(AgentDebugConfigEvent paramAgentDebugConfigEvent, IDestination paramIDestination);
  
  public abstract void handleBTRegistrationChannelEvent(AgentDebugBTRegistrationEvent paramAgentDebugBTRegistrationEvent);
  
  public abstract void handleSnapshotEvent(AgentDebugSnapshotEvent paramAgentDebugSnapshotEvent);
  
  public abstract void handleTransientChannelEvent(AgentDebugTransientOperationEvent paramAgentDebugTransientOperationEvent);
  
  public abstract void addDefaultListeners(IDestination paramIDestination);
}
