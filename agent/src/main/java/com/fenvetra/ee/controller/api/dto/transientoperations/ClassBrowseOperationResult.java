/*
 * Bundles what a browse returns: arrays of class, method and transient business transaction infos,
 * plus a truncated flag. Each array is null until set and is returned as the same reference it was
 * set with. It defines no equals or hashCode, so results compare by identity.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Classes (or methods) found by a browse operation; truncated when there were more than sent.
 */
public class ClassBrowseOperationResult implements ITransientOperationResult {

    private ClassBrowseInfo[] classesInfo;
    private MethodBrowseInfo[] methodsInfo;
    private TransientBTInfo[] transientBTInfos;
    /**
     * False by default; this class changes it only through setTruncated and never derives it from
     * the array lengths.
     */
    private boolean truncated;

    public ClassBrowseOperationResult() {
    }

    public ClassBrowseInfo[] getClassesInfo() {
        return classesInfo;
    }

    public void setClassesInfo(ClassBrowseInfo[] classesInfo) {
        this.classesInfo = classesInfo;
    }

    public MethodBrowseInfo[] getMethodsInfo() {
        return methodsInfo;
    }

    public void setMethodsInfo(MethodBrowseInfo[] methodsInfo) {
        this.methodsInfo = methodsInfo;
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
        // Arrays.toString prints "null" for an unset array and "[]" for an empty one, so the
        // output tells the two apart.
        return "ClassBrowseOperationResult{" + "classesInfo=" + java.util.Arrays.toString(classesInfo) + ", methodsInfo=" + java.util.Arrays.toString(methodsInfo) + ", transientBTInfos=" + java.util.Arrays.toString(transientBTInfos) + ", truncated=" + truncated + "}";
    }
}
