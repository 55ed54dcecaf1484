/*
 * Holds a timestamp and an array of name-value pairs. Because arrays have no value equality,
 * equals, hashCode and toString pass the array to helper methods instead of calling its own
 * methods. The array may be null, which getNameValuePairsCount reports as zero.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;

@GenProto
public class NodeProperties implements SingularitySerializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private long timestamp;
    @FieldPosition(3)
    private NameValuePair[] nameValuePairs;

    public NodeProperties(long timestamp, NameValuePair[] nameValuePairs) {
        this.timestamp = timestamp;
        this.nameValuePairs = nameValuePairs;
    }

    public NodeProperties() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public NameValuePair[] getNameValuePairs() {
        return nameValuePairs;
    }

    /**
     * Varargs lets callers pass pairs one by one; calling it with no arguments stores an empty
     * array, not null, while passing an explicit null array stores null.
     */
    public void setNameValuePairs(NameValuePair... nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeProperties that = (NodeProperties) o;

        // The array goes through CollectionHelper.arrayEquals because an array's own equals only
        // tests identity.
        return timestamp == that.timestamp &&
                CollectionHelper.arrayEquals(nameValuePairs, that.nameValuePairs);

    }

    @Override
    public int hashCode() {
        // Long.valueOf(timestamp).hashCode() yields the same high-XOR-low fold that the other
        // request classes here compute by hand.
        int result = Long.valueOf(timestamp).hashCode();
        result = 31 * result + ArrayUtils.getHashCode(nameValuePairs);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NodeProperties");
        sb.append("{timestamp=").append(timestamp);
        sb.append(", nameValuePairs=").append(CollectionHelper.arrayToString(nameValuePairs));
        sb.append('}');
        return sb.toString();
    }

    /**
     * JsonIgnore keeps this derived count from being treated as a Jackson property; it returns 0
     * for a null array and 3 for three pairs.
     */
    @JsonIgnore
    public int getNameValuePairsCount() {
        return nameValuePairs != null ? nameValuePairs.length : 0;
    }
}
