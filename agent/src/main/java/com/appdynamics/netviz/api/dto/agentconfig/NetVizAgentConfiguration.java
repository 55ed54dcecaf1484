/*
 * Carries an agent's assigned DMM mode and enabled state together with a record id; Lombok
 * supplies the accessors and constructors.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class NetVizAgentConfiguration implements SingularitySerializable{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to -1 until an id is assigned.
     */
    @FieldPosition(2)
    private long id = -1;
    @FieldPosition(3)
    private NetVizDMMMode netVizDmmMode;
    @FieldPosition(4)
    private AgentState state;

}
