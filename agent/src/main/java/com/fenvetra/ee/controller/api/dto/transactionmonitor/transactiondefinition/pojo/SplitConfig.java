/*
 * Pairs an integer source code with a getter-chain string that together describe one way a POJO
 * transaction name is split. POJOMatchRule holds an array of these, and its equality compares them
 * element by element through this class's equals. Equality, hashing and toString all use both
 * fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * How a POJO transaction name is split further: splitOperationType selects the source (1 parameter, 2 invoked object getter chain, 8 annotation value, ...) and splitOperation is the getter chain, e.g. '1.getName()'.
 */
public class SplitConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero after the no-argument constructor; this class does not check the value against any set
     * of known codes.
     */
    private int splitOperationType;
    private String splitOperation;

    public SplitConfig() {
    }

    public SplitConfig(int splitOperationType, String splitOperation) {
        this.splitOperationType = splitOperationType;
        this.splitOperation = splitOperation;
    }

    public int getSplitOperationType() {
        return splitOperationType;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }

    public String getSplitOperation() {
        return splitOperation;
    }

    public void setSplitOperation(String splitOperation) {
        this.splitOperation = splitOperation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SplitConfig that = (SplitConfig) o;
        return splitOperationType == that.splitOperationType
                && java.util.Objects.equals(splitOperation, that.splitOperation);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The boxed int hashes to its own value. For example, type 1 with a null operation gives
        // (31*17+1)*31+0 = 16368.
        result = 31 * result + java.util.Objects.hashCode(splitOperationType);
        result = 31 * result + java.util.Objects.hashCode(splitOperation);
        return result;
    }

    @Override
    public String toString() {
        return "SplitConfig{" + "splitOperationType=" + splitOperationType + ", splitOperation=" + splitOperation + "}";
    }
}
