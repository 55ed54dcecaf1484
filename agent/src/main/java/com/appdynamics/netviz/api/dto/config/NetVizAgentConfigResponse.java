/*
 * Bundles a flow-group registration response, the config actions to apply and the ids of deleted
 * flow groups. Lombok @Data generates all accessors, equals, hashCode and toString.
 */
package com.appdynamics.netviz.api.dto.config;

import com.appdynamics.netviz.api.dto.agentconfig.NetVizAgentConfigAction;
import com.appdynamics.netviz.api.dto.agentconfig.NetVizAgentConfigActionType;
import com.appdynamics.netviz.api.dto.metadata.FlowGroupsRegistrationResponse;
import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;
import java.util.Map;

import lombok.Data;

@TSCodeGen(exclude = true)
@Data
public class NetVizAgentConfigResponse implements SingularitySerializable {

  private static final long serialVersionUID = 1L;

  private FlowGroupsRegistrationResponse flowGroupsRegistrationResponse;

  /**
   * Keyed by action type, so the map holds at most one action of each NetVizAgentConfigActionType.
   */
  private Map<NetVizAgentConfigActionType, NetVizAgentConfigAction> agentConfigActionByActionType;

  private Collection<Long> deletedFlowGroupIds;
}
