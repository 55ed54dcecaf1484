/*
 * Bundles a NetViz agent's info, its flow-group registration requests and a status for each config
 * action. Lombok @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.appdynamics.netviz.api.dto.config;

import com.appdynamics.netviz.api.dto.agentconfig.NetVizAgent;
import com.appdynamics.netviz.api.dto.agentconfig.NetVizAgentConfigActionStatus;
import com.appdynamics.netviz.api.dto.metadata.FlowGroupsRegistrationRequest;
import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Collection;
import java.util.Map;

import lombok.Data;

@TSCodeGen(exclude = true)
@Data
public class NetVizAgentConfigRequest implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private Collection<FlowGroupsRegistrationRequest> flowGroupsRegistrationRequests;

    private NetVizAgent netvizAgentInfo;

    /**
     * Keyed by config action id, so each action id holds one status and a repeated id replaces the
     * earlier entry.
     */
    private Map<Long, NetVizAgentConfigActionStatus> configStatusByConfigActionId;
}
