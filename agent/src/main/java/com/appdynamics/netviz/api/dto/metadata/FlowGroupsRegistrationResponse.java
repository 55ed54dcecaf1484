/*
 * Holds the results of a flow group registration as collections and maps keyed by FlowGroup. It
 * gives the longs and call chain segments for each flow group, the call chain segments involved,
 * and the mappings that were deleted. Lombok generates every accessor, both constructors, equality
 * and toString.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
@Setter
@Getter
@TSCodeGen(exclude = true)
public class FlowGroupsRegistrationResponse implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Keys hash on FlowGroup's addressing fields, so a key must not be changed after insertion or
     * lookups will miss it. isMap flags the field for map handling in proto generation.
     */
    @FieldPosition(value = 2, isMap = true)
    private Map<FlowGroup, Collection<Long>> networkLinksByFlowGroup;

    @FieldPosition(3)
    private Collection<CallChainSegment> callChainSegments;

    @FieldPosition(value = 4, isMap = true)
    private Map<FlowGroup, Collection<CallChainSegment>> callChainSegmentsByFlowGroup;

    /**
     * Mirrors the two mapping fields above for removed entries, using the same key and value
     * shapes.
     */
    @FieldPosition(value = 5, isMap = true)
    private Map<FlowGroup, Collection<Long>> deletedFlowGroupNetworkLinkMappings;

    @FieldPosition(value = 6, isMap = true)
    private Map<FlowGroup, Collection<CallChainSegment>> deletedFlowGroupCallChainSegmentMappings;
}
