/*
 * Describes a resolved backend by its exit point type, a free-form subtype string and name/value
 * properties. It also carries a doNotResolve flag. The three-argument constructor sets the
 * identifying fields, and the flag is set separately through its setter. All four fields take part
 * in equality, hashing and toString.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * How the controller resolved a backend: exit type and subtype, identifying properties, and whether it must not be resolved to a tier.
 */
public class NodeResolutionInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private TransactionExitPointType exitPointType;
    private String exitPointSubtype;
    private NameValuePair[] properties;
    /**
     * Defaults to false and stays false unless setDoNotResolve is called, since no constructor
     * sets it.
     */
    private boolean doNotResolve;

    public NodeResolutionInfo() {
    }

    /**
     * Leaves doNotResolve at false and keeps the given properties array by reference rather than
     * copying it.
     */
    public NodeResolutionInfo(TransactionExitPointType exitPointType, String exitPointSubtype, NameValuePair[] properties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        this.properties = properties;
    }

    public TransactionExitPointType getExitPointType() {
        return exitPointType;
    }

    public void setExitPointType(TransactionExitPointType exitPointType) {
        this.exitPointType = exitPointType;
    }

    public String getExitPointSubtype() {
        return exitPointSubtype;
    }

    public void setExitPointSubtype(String exitPointSubtype) {
        this.exitPointSubtype = exitPointSubtype;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public boolean isDoNotResolve() {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean doNotResolve) {
        this.doNotResolve = doNotResolve;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        NodeResolutionInfo that = (NodeResolutionInfo) o;
        // The properties must match element by element in the same order, so the same pairs listed
        // in a different order make two instances unequal.
        return java.util.Objects.equals(exitPointType, that.exitPointType)
                && java.util.Objects.equals(exitPointSubtype, that.exitPointSubtype)
                && java.util.Arrays.equals(properties, that.properties)
                && doNotResolve == that.doNotResolve;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(exitPointType);
        result = 31 * result + java.util.Objects.hashCode(exitPointSubtype);
        result = 31 * result + java.util.Arrays.hashCode(properties);
        // Boolean hashes are fixed constants: 1231 for true and 1237 for false.
        result = 31 * result + java.util.Objects.hashCode(doNotResolve);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each NameValuePair through its own toString, or "null" when no
        // properties are set.
        return "NodeResolutionInfo{" + "exitPointType=" + exitPointType + ", exitPointSubtype=" + exitPointSubtype + ", properties=" + java.util.Arrays.toString(properties) + ", doNotResolve=" + doNotResolve + "}";
    }
}
