/*
 * Holds one MBean attribute as a name, a type text, an untyped value and a writable flag, with
 * getters, setters and value-style equality over all four.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * One attribute of an MBean: name, type description, value and whether it can be written.
 */
public class MBeanAttribute implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    /**
     * Typed as Object, so it can hold any value. The type is a separate string, and nothing checks
     * that the two agree.
     */
    private Object value;
    private boolean writable;

    public MBeanAttribute() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Objects.equals on value calls the value's own equals, so an array value matches only the
     * very same array instance, not one with equal contents.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MBeanAttribute that = (MBeanAttribute) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(type, that.type)
                && java.util.Objects.equals(value, that.value)
                && writable == that.writable;
    }

    /**
     * writable goes through Boolean.hashCode, adding 1231 for true or 1237 for false at the last
     * step.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(type);
        result = 31 * result + java.util.Objects.hashCode(value);
        result = 31 * result + java.util.Objects.hashCode(writable);
        return result;
    }

    /**
     * An array value prints as its type and identity hash rather than its elements.
     */
    @Override
    public String toString() {
        return "MBeanAttribute{" + "name=" + name + ", type=" + type + ", value=" + value + ", writable=" + writable + "}";
    }
}
