/*
 * Forms a tree of allocation sites: each node names a class, method and line, counts the
 * allocations and bytes made there, and holds its child nodes in an array. addAllocation updates
 * both counters in one step; the setters replace values outright.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Arrays;

/**
 * A node of an allocation graph: the allocating call (class and method), how many objects and
 * bytes it allocated, and the nodes below it.
 */
public class AllocationElement implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String className;

    private String methodName;

    private int lineNumber;

    private long allocationCount;

    private long allocatedBytes;

    /**
     * Null means no children; getNumChildren treats it as zero, so callers that only need the
     * count do not have to check for null.
     */
    private AllocationElement[] children;

    public AllocationElement() {
    }

    public AllocationElement(String className, String methodName, int lineNumber) {
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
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

    public long getAllocationCount() {
        return allocationCount;
    }

    public void setAllocationCount(long allocationCount) {
        this.allocationCount = allocationCount;
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }

    public void setAllocatedBytes(long allocatedBytes) {
        this.allocatedBytes = allocatedBytes;
    }

    public AllocationElement[] getChildren() {
        return children;
    }

    public void setChildren(AllocationElement[] children) {
        this.children = children;
    }

    public int getNumChildren() {
        return children == null ? 0 : children.length;
    }

    /** Records one more allocation of the given size at this node. */
    public void addAllocation(long bytes) {
        // Each call adds one to the count and the given size to the bytes, e.g. calls with 16 and
        // 24 leave count 2 and bytes 40. The counters are plain fields, so concurrent callers need
        // outside locking to keep both totals exact.
        allocationCount++;
        allocatedBytes += bytes;
    }

    @Override
    public String toString() {
        // Prints only the number of children, not the subtree, so the string stays short however
        // deep the tree is.
        return "AllocationElement{" + className + "." + methodName + ":" + lineNumber + ", count=" + allocationCount
                + ", bytes=" + allocatedBytes + ", children=" + getNumChildren() + "}";
    }
}
