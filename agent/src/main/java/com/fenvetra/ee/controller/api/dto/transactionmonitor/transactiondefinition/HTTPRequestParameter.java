/*
 * Names one request parameter to collect and the label to show it under, with value equality over
 * both.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * An HTTP request parameter to collect, and the name it is shown under.
 */
public class HTTPRequestParameter implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;

    public HTTPRequestParameter() {
    }

    /**
     * Both values are stored as given; null is allowed for either and counts as a value in equals.
     */
    public HTTPRequestParameter(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        HTTPRequestParameter that = (HTTPRequestParameter) o;
        // This content equality is what lets HTTPRequestDataGathererConfig compare its parameter
        // arrays element by element.
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(displayName, that.displayName);
    }

    @Override
    public int hashCode() {
        // Hashes the two fields equals compares, so equal parameters hash alike.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(displayName);
        return result;
    }

    @Override
    public String toString() {
        return "HTTPRequestParameter{" + "name=" + name + ", displayName=" + displayName + "}";
    }
}
