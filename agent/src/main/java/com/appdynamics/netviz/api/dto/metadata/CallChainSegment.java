/*
 * Records one direction, entry or exit, of a CallChainInterconnect for an application, together
 * with an id, creation and modification times, and an unmapped flag. Equality covers the
 * interconnect, direction, applicationId and unmapped, and ignores id and the two timestamps. Two
 * segments with the same interconnect and direction are therefore equal even if their ids differ.
 * Each constructor checks interconnect and direction for null itself, because Lombok adds no
 * checks to hand-written constructors.
 */
package com.appdynamics.netviz.api.dto.metadata;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@GenProto(protoFile = "NetVizControllerConfiguration.proto")
@Data
@Setter
@Getter
public class CallChainSegment implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to -1 unless the full constructor supplies a value; it is left out of equality, so
     * it does not affect hashing.
     */
    @FieldPosition(2)
    @EqualsAndHashCode.Exclude
    private long id = -1;
    @FieldPosition(3)
    private @NonNull CallChainInterconnect interconnect;
    @FieldPosition(4)
    private @NonNull CallChainDirection direction;
    @FieldPosition(5)
    private long applicationId;
    /**
     * The timestamps are excluded from equality, so touching a segment does not change its hash.
     */
    @FieldPosition(6)
    @EqualsAndHashCode.Exclude
    private long createdOn;

    @FieldPosition(7)
    @EqualsAndHashCode.Exclude
    private long modifiedOn;

    /**
     * Unlike id and the timestamps, this flag is part of equality, so a mapped segment and an
     * unmapped segment do not compare equal.
     */
    @FieldPosition(8)
    private boolean unmapped;

    /**
     * Sets only the identifying fields; id stays -1, the timestamps stay 0 and unmapped stays
     * false.
     */
    public CallChainSegment(CallChainInterconnect interconnect, CallChainDirection direction, long applicationId) {
        if (interconnect == null) {
            throw new NullPointerException("interconnect");
        }
        if (direction == null) {
            throw new NullPointerException("direction");
        }
        this.interconnect = interconnect;
        this.direction = direction;
        this.applicationId = applicationId;
    }

    /**
     * Same as the three-argument form, but applicationId keeps the long default of 0.
     */
    public CallChainSegment(CallChainInterconnect interconnect, CallChainDirection direction) {
        if (interconnect == null) {
            throw new NullPointerException("interconnect");
        }
        if (direction == null) {
            throw new NullPointerException("direction");
        }
        this.interconnect = interconnect;
        this.direction = direction;
    }

    /**
     * Sets every field, including id and the timestamps, which no other constructor sets. The null
     * checks still run first, so a failed check assigns nothing.
     */
    public CallChainSegment(long id, CallChainInterconnect interconnect, CallChainDirection direction, long applicationId, long createdOn, long modifiedOn, boolean unmapped) {
        if (interconnect == null) {
            throw new NullPointerException("interconnect");
        }
        if (direction == null) {
            throw new NullPointerException("direction");
        }
        this.id = id;
        this.interconnect = interconnect;
        this.direction = direction;
        this.applicationId = applicationId;
        this.createdOn = createdOn;
        this.modifiedOn = modifiedOn;
        this.unmapped = unmapped;
    }

    // Written by hand so the flag is labelled "isUnmapped" in the output
    @Override
    public String toString() {
        // Prints the interconnect through its own generated toString, which nests the call chain
        // and its entities.
        return "CallChainSegment(id=" + getId() + ", interconnect=" + getInterconnect() + ", direction="
                + getDirection() + ", applicationId=" + getApplicationId() + ", createdOn=" + getCreatedOn()
                + ", modifiedOn=" + getModifiedOn() + ", isUnmapped=" + isUnmapped() + ")";
    }
}
