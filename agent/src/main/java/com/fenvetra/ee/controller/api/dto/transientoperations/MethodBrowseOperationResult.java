/*
 * Bundles what a browse operation found: arrays of methods, of classes and of transient business
 * transaction infos, plus a flag for a list that was cut short. Any array stays null when that
 * kind of entry was not filled, and toString prints a null array as "null".
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Methods (or classes) found by a browse operation; truncated when there were more than sent.
 */
public class MethodBrowseOperationResult implements ITransientOperationResult {

    private MethodBrowseInfo[] methodsInfo;
    private ClassBrowseInfo[] classesInfo;
    private TransientBTInfo[] transientBTInfos;
    /**
     * True when the sender held back entries. This object does not carry how many entries were
     * left out, so a reader cannot recover that number from it.
     */
    private boolean truncated;

    public MethodBrowseOperationResult() {
    }

    public MethodBrowseInfo[] getMethodsInfo() {
        return methodsInfo;
    }

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
    }

    public ClassBrowseInfo[] getClassesInfo() {
        return classesInfo;
    }

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }

    public TransientBTInfo[] getTransientBTInfos() {
        return transientBTInfos;
    }

    public void setTransientBTInfos(TransientBTInfo[] transientBTInfos) {
        this.transientBTInfos = transientBTInfos;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    @Override
    public String toString() {
        return "MethodBrowseOperationResult{" + "methodsInfo=" + java.util.Arrays.toString(methodsInfo) + ", classesInfo=" + java.util.Arrays.toString(classesInfo) + ", transientBTInfos=" + java.util.Arrays.toString(transientBTInfos) + ", truncated=" + truncated + "}";
    }
}
