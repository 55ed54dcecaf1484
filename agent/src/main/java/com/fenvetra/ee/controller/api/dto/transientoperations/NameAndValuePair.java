/*
 * Holds a single string name with its string value. Because it implements both the result and the
 * parameter marker interfaces, it can travel in either direction. Equality and hashing go by both
 * strings.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * A name and its value.
 */
public class NameAndValuePair implements ITransientOperationResult, ITransientOperationParameters {

    private String name;
    private String value;

    public NameAndValuePair() {
    }

    public NameAndValuePair(String name, String value) {
        this.name = name;
        this.value = value;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares getClass rather than using instanceof, so a subclass instance never equals a
        // plain NameAndValuePair and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        NameAndValuePair that = (NameAndValuePair) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, so a pair with both fields null hashes to 31 * (31 *
        // 17 + 0) + 0 = 16337.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "NameAndValuePair{" + "name=" + name + ", value=" + value + "}";
    }
}
