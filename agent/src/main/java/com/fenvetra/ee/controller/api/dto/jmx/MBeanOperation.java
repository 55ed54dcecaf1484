/*
 * Describes one operation an MBean exposes, with its parameters held as MBeanOperationParameter
 * entries. Two instances are equal when name, description, return type and every parameter match
 * in order. hashCode mixes the same four values so that equal objects hash alike.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * An operation of an MBean: name, description, return type and parameters.
 */
public class MBeanOperation implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String returnType;
    /**
     * Stored by reference. A null array and an empty array are different values for equals,
     * hashCode and toString.
     */
    private MBeanOperationParameter[] parameters;

    public MBeanOperation() {
    }

    public MBeanOperation(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public MBeanOperationParameter[] getParameters() {
        return parameters;
    }

    public void setParameters(MBeanOperationParameter[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance is never equal to a plain
        // MBeanOperation, even when its fields are the same.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MBeanOperation that = (MBeanOperation) o;
        // Arrays.equals compares the parameters element by element with
        // MBeanOperationParameter.equals, and two null arrays count as equal.
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(description, that.description)
                && java.util.Objects.equals(returnType, that.returnType)
                && java.util.Arrays.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(description);
        result = 31 * result + java.util.Objects.hashCode(returnType);
        // Arrays.hashCode gives 0 for a null array and otherwise combines each element's hashCode,
        // which matches the element-wise equals above.
        result = 31 * result + java.util.Arrays.hashCode(parameters);
        return result;
    }

    @Override
    public String toString() {
        return "MBeanOperation{" + "name=" + name + ", description=" + description + ", returnType=" + returnType + ", parameters=" + java.util.Arrays.toString(parameters) + "}";
    }
}
