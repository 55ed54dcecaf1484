/*
 * Holds one browsed MBean as plain fields with getters, setters and a toString. Unlike the
 * serializable data objects alongside it, it defines no equals or hashCode, so two instances
 * compare by identity.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;

/**
 * An MBean as browsed: object name, attributes (left out when needsLazyLoading; attributesPresent says whether they were read) and operations.
 */
public class MBean implements ITransientOperationResult {

    private String objectName;
    /**
     * attributesPresent and needsLazyLoading are independent flags; nothing here keeps them
     * consistent with each other or with whether attributes is null.
     */
    private boolean attributesPresent;
    private boolean needsLazyLoading;
    /**
     * Both arrays are stored and returned as the same references the caller passed.
     */
    private MBeanAttribute[] attributes;
    private MBeanOperation[] operations;

    public MBean() {
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public boolean isAttributesPresent() {
        return attributesPresent;
    }

    public void setAttributesPresent(boolean attributesPresent) {
        this.attributesPresent = attributesPresent;
    }

    public boolean isNeedsLazyLoading() {
        return needsLazyLoading;
    }

    public void setNeedsLazyLoading(boolean needsLazyLoading) {
        this.needsLazyLoading = needsLazyLoading;
    }

    public MBeanAttribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public MBeanOperation[] getOperations() {
        return operations;
    }

    public void setOperations(MBeanOperation[] operations) {
        this.operations = operations;
    }

    /**
     * Arrays.toString prints each element's toString, so attribute values appear in the output,
     * and null arrays print as null.
     */
    @Override
    public String toString() {
        return "MBean{" + "objectName=" + objectName + ", attributesPresent=" + attributesPresent + ", needsLazyLoading=" + needsLazyLoading + ", attributes=" + java.util.Arrays.toString(attributes) + ", operations=" + java.util.Arrays.toString(operations) + "}";
    }
}
