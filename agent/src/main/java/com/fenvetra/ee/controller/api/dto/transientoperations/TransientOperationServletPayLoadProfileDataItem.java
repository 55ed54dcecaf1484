/*
 * One row of a payload profile: a name, one observed value, and load, the number of times that
 * pair was counted. It is a plain bean with no checks on any field.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * How often one name/value occurred in profiled servlet requests.
 */
public class TransientOperationServletPayLoadProfileDataItem implements ITransientOperationResult {

    private String name;
    private String value;
    /**
     * Starts at 0 and only changes through the setter; nothing in this class adds to it, so the
     * producer sets the final total.
     */
    private long load;

    public TransientOperationServletPayLoadProfileDataItem() {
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

    public long getLoad() {
        return load;
    }

    public void setLoad(long load) {
        this.load = load;
    }

    @Override
    public String toString() {
        return "TransientOperationServletPayLoadProfileDataItem{" + "name=" + name + ", value=" + value + ", load=" + load + "}";
    }
}
