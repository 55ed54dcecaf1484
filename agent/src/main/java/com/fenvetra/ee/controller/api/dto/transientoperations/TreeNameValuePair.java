/*
 * A recursive name/value node that serves as both an operation parameter and an operation result,
 * since it implements both interfaces. children nests further nodes to any depth.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * A name/value node of a tree (e.g. an object's fields, or MBean attributes).
 */
public class TreeNameValuePair implements ITransientOperationResult, ITransientOperationParameters {

    private String name;
    private String value;
    /**
     * toString walks the whole subtree through Arrays.toString and each child's own toString, so
     * the children must form a tree without cycles. A null array, as for a leaf, prints as "null".
     */
    private TreeNameValuePair[] children;

    public TreeNameValuePair() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TreeNameValuePair[] getChildren() {
        return children;
    }

    public void setChildren(TreeNameValuePair[] children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return "TreeNameValuePair{" + "name=" + name + ", value=" + value + ", children=" + java.util.Arrays.toString(children) + "}";
    }
}
