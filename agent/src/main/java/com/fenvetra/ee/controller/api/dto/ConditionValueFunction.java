/*
 * Wraps a single FunctionType with value equality and hashing, so two holders of the same type can
 * be used interchangeably as map keys.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.FunctionType;

/**
 * The function of a policy condition's value (which metric value it looks at).
 */
public class ConditionValueFunction implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; two holders with a null type are equal.
     */
    private FunctionType type;

    public ConditionValueFunction() {
    }

    public FunctionType getType() {
        return type;
    }

    public void setType(FunctionType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ConditionValueFunction that = (ConditionValueFunction) o;
        return java.util.Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // A null type hashes to 0, which gives 17 * 31 = 527.
        result = 31 * result + java.util.Objects.hashCode(type);
        return result;
    }

    @Override
    public String toString() {
        return "ConditionValueFunction{" + "type=" + type + "}";
    }
}
