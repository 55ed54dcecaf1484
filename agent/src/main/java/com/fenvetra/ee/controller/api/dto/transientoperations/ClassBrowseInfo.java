/*
 * One result row of a class browse, filled either by the three-argument constructor or by setters
 * after the no-argument one. It defines no equals or hashCode, so instances compare by identity.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * One browsed class: name, whether it is instrumented, and the node it was seen on.
 */
public class ClassBrowseInfo implements ITransientOperationResult {

    private String className;
    private boolean instrumented;
    /**
     * Zero after the no-argument constructor, until setNodeId is called.
     */
    private long nodeId;

    public ClassBrowseInfo() {
    }

    public ClassBrowseInfo(String className, boolean instrumented, long nodeId) {
        this.className = className;
        this.instrumented = instrumented;
        this.nodeId = nodeId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    public void setInstrumented(boolean instrumented) {
        this.instrumented = instrumented;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String toString() {
        return "ClassBrowseInfo{" + "className=" + className + ", instrumented=" + instrumented + ", nodeId=" + nodeId + "}";
    }
}
