/*
 * Carries back, as a transient operation result, what an exploration interceptor reported for one
 * method: the class, method and thread it was seen on, plus captured values. A reader builds it
 * through the no-argument constructor and then the setters. Because it is an
 * ITransientOperationResult, its JSON carries its class name in "@class", so the concrete type
 * comes back on reading.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * What a live exploration interceptor saw at a method.
 */
public class ExplorationInterceptorResponse implements ITransientOperationResult {

    private String className;
    private String methodName;
    private String threadName;
    /**
     * Captured values as a tree of name/value pairs. Only this array appears in toString; the two
     * further arrays declared below do not.
     */
    private TreeNameValuePair[] data;

    public ExplorationInterceptorResponse() {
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

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public TreeNameValuePair[] getData() {
        return data;
    }

    public void setData(TreeNameValuePair[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ExplorationInterceptorResponse{" + "className=" + className + ", methodName=" + methodName + ", threadName=" + threadName + ", data=" + java.util.Arrays.toString(data) + "}";
    }

    /**
     * A second tree-shaped array, set and read separately from data; nothing here copies one into
     * the other.
     */
    private TreeNameValuePair[] treeNameValuePairs;

    public TreeNameValuePair[] getTreeNameValuePairs() {
        return treeNameValuePairs;
    }

    public void setTreeNameValuePairs(TreeNameValuePair[] treeNameValuePairs) {
        this.treeNameValuePairs = treeNameValuePairs;
    }

    /**
     * Flat pairs of the dto package's NameValuePair type, which is a different type from this
     * package's NameAndValuePair.
     */
    private com.fenvetra.ee.controller.api.dto.NameValuePair[] nameValuePairs;

    public com.fenvetra.ee.controller.api.dto.NameValuePair[] getNameValuePairs() {
        return nameValuePairs;
    }

    public void setNameValuePairs(com.fenvetra.ee.controller.api.dto.NameValuePair[] nameValuePairs) {
        this.nameValuePairs = nameValuePairs;
    }
}
