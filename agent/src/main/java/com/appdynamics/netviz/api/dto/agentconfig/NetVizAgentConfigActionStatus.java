/*
 * Records a config action's progress state, any error text and the latest timestamp.
 */
package com.appdynamics.netviz.api.dto.agentconfig;

import com.appdynamics.ui.codegen.annotations.UiCodeGen;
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
@EqualsAndHashCode(exclude = "recentTimeStamp")
@UiCodeGen
@GenProto(protoFile = "NetVizControllerConfiguration.proto")
public class NetVizAgentConfigActionStatus implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    @FieldPosition(2)
    NetVizAgentConfigActionState netVizAgentConfigActionState=NetVizAgentConfigActionState.PENDING;
    @FieldPosition(3)
    String errorMessage;
    @FieldPosition(4)
    long recentTimeStamp;
}
