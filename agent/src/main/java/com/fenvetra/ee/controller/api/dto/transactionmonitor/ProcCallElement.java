/*
 * Holds one node of a call tree as plain mutable state, and the tree is formed only by each node's
 * children array pointing at further ProcCallElement instances. No method checks values or links
 * nodes. To build a tree, create each node, fill its fields, then set the parent's children array.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A node of a process call graph: the call, its sample count and time, and its children.
 */
public class ProcCallElement implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String methodName;
    private int lineNumber;
    private CallType type;
    private int sampleCount;
    private long timeInMilliSecs;
    /**
     * Stored and returned as the same array reference, not a copy, so changing an element after
     * setChildren changes this node's subtree; null until set.
     */
    private ProcCallElement[] children;

    public ProcCallElement() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public CallType getType() {
        return type;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public long getTimeInMilliSecs() {
        return timeInMilliSecs;
    }

    public void setTimeInMilliSecs(long timeInMilliSecs) {
        this.timeInMilliSecs = timeInMilliSecs;
    }

    public ProcCallElement[] getChildren() {
        return children;
    }

    public void setChildren(ProcCallElement[] children) {
        this.children = children;
    }

    @Override
    public String toString() {
        // Arrays.toString calls toString on each child, so the output nests the whole subtree.
        // This relies on the children forming a tree, because a child leading back to an ancestor
        // would recurse without end.
        return "ProcCallElement{" + "className=" + className + ", methodName=" + methodName + ", lineNumber=" + lineNumber + ", type=" + type + ", sampleCount=" + sampleCount + ", timeInMilliSecs=" + timeInMilliSecs + ", children=" + java.util.Arrays.toString(children) + "}";
    }
}
