/*
 * Carries the request to invoke one MBean operation: the target object name, the operation name,
 * the argument values and, at the same positions, their type names. Instances are filled through
 * the no-argument constructor and setters. They compare by identity, since equals and hashCode are
 * not overridden.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/**
 * Runs an operation on an MBean: object name, operation, parameter values and their types (signature).
 */
public class MBeanExecuteOperation implements ITransientOperationParameters {

    private String objectName;
    private String operationName;
    /**
     * Argument values, where entry i is described by signature[i]. The array is stored and
     * returned as the same reference, so later changes by a caller show up here.
     */
    private Object[] params;
    private String[] signature;

    public MBeanExecuteOperation() {
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String[] getSignature() {
        return signature;
    }

    public void setSignature(String[] signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "MBeanExecuteOperation{" + "objectName=" + objectName + ", operationName=" + operationName + ", params=" + java.util.Arrays.toString(params) + ", signature=" + java.util.Arrays.toString(signature) + "}";
    }
}
