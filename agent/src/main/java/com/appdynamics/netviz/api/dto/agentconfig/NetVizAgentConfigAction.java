/*
 * Describes one configuration action sent to an agent: its type, the target agent state, the DMM
 * mode or packet capture settings it carries, and its progress status. Lombok supplies the
 * accessors and both constructors.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.netviz.api.dto.pcap.PacketCaptureSettings;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = "configActionId")
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class NetVizAgentConfigAction implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    long configActionId=-1;
    @FieldPosition(3)
    NetVizAgentConfigActionType configurationActionType;
    @FieldPosition(4)
    AgentState agentState;
    @FieldPosition(5)
    NetVizDMMMode netVizDmmMode;
    @FieldPosition(6)
    PacketCaptureSettings pcapSettings;
    @FieldPosition(7)
    NetVizAgentConfigActionStatus actionStatus;
    /**
     * Jackson leaves agentId out of JSON output and input, though the field keeps its own field
     * position.
     */
    @JsonIgnore
    @FieldPosition(8)
    long agentId;
}
