/*
 * Ties a CallChain to an application id and an optional type. Its equals and hashCode include only
 * the call chain and the application id. The id and type can therefore change without moving the
 * object within a hash set or map.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.appdynamics.netviz.api.dto.metadata.types.CallChainInterconnectType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
@RequiredArgsConstructor
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class CallChainInterconnect implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to -1 and stays there for objects built through the two-argument constructor or
     * copy().
     */
    @FieldPosition(2)
    private long id = -1;
    @FieldPosition(3)
    @EqualsAndHashCode.Include
    private @NonNull CallChain callChain;
    @FieldPosition(4)
    @EqualsAndHashCode.Include
    private long applicationId;
    @FieldPosition(5)
    private CallChainInterconnectType type;

    /**
     * Unlike the Lombok one-argument required-args constructor, this one does no null check, so a
     * null callChain is accepted.
     */
    public CallChainInterconnect(CallChain callChain, long applicationId) {
        this.callChain = callChain;
        this.applicationId = applicationId;
    }

    /**
     * Reuses the same CallChain reference and keeps the application id and type, but the id falls
     * back to -1. Because id is not part of equality, the copy still equals the original.
     */
    public CallChainInterconnect copy() {
        CallChainInterconnect interconnect = new CallChainInterconnect(getCallChain(), getApplicationId());
        interconnect.setType(getType());
        return interconnect;
    }
}
