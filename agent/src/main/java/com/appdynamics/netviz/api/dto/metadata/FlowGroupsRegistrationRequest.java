/*
 * Carries a call chain segment together with the set of flow groups reported for it and the
 * reporting node id, plus a flag that marks a request as unmapping rather than registration. The
 * set relies on FlowGroup equality, which ignores id and timestamps, so flows with the same
 * addressing collapse to one entry. Lombok supplies the accessors, equality and the all-args
 * constructor. @NonNull makes the generated setters and that constructor reject null for the
 * segment and the set.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@TSCodeGen(exclude = true)
public class FlowGroupsRegistrationRequest implements SingularitySerializable{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    @Getter @Setter
    @NonNull
    protected CallChainSegment callChainSegment;

    @FieldPosition(3)
    @Getter @Setter
    @NonNull
    protected Set<FlowGroup> flowGroups;

    @FieldPosition(4)
    @Getter @Setter
    protected long nodeId;

    @FieldPosition(5)
    @Getter @Setter
    protected boolean unmappingRequest;

    /**
     * Checks both references by hand before assigning anything. It leaves unmappingRequest at its
     * default false, so the result is a registration request.
     */
    public FlowGroupsRegistrationRequest(CallChainSegment callChainSegment, Set<FlowGroup> flowGroups, long nodeId) {
        if (callChainSegment == null) {
            throw new NullPointerException("callChainSegment");
        }
        if (flowGroups == null) {
            throw new NullPointerException("flowGroups");
        }
        this.callChainSegment = callChainSegment;
        this.flowGroups = flowGroups;
        this.nodeId = nodeId;
    }

    /**
     * Written by hand so the flag is labelled isUnmappingRequest; the output lists all four
     * fields.
     */
    @Override
    public String toString() {
        return "FlowGroupsRegistrationRequest(callChainSegment=" + getCallChainSegment() + ", flowGroups="
                + getFlowGroups() + ", nodeId=" + getNodeId() + ", isUnmappingRequest=" + isUnmappingRequest() + ")";
    }
}
