/*
 * Carries the request to set one attribute of one MBean: it names the object and the attribute and
 * gives the new value as text. Nothing in this class converts that text to the attribute's type.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;

/**
 * Sets an MBean attribute to a value given as text (converted to the attribute's type).
 */
public class MBeanSetAttribute implements ITransientOperationParameters {

    private String objectName;
    private String attributeName;
    /**
     * Raw text as sent. A null value is stored as it is, and toString prints it as "null".
     */
    private String value;

    public MBeanSetAttribute() {
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "MBeanSetAttribute{" + "objectName=" + objectName + ", attributeName=" + attributeName + ", value=" + value + "}";
    }
}
