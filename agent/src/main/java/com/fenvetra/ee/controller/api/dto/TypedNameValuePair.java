/*
 * Holds one typed name/value pair as three fields, set through the full constructor or the
 * setters, with value-style equality. The value stays a string whatever the type says; no
 * conversion or check against the type happens here.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PropertyType;

/**
 * A name/value property of an event with the type of its value.
 */
public class TypedNameValuePair implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private PropertyType type;

    public TypedNameValuePair() {
    }

    /**
     * Stores the three arguments as given, nulls included.
     */
    public TypedNameValuePair(String name, String value, PropertyType type) {
        this.name = name;
        this.value = value;
        this.type = type;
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

    public PropertyType getType() {
        return type;
    }

    public void setType(PropertyType type) {
        this.type = type;
    }

    /**
     * Equal only when the runtime class matches exactly and name, value and type all match. Names
     * are compared case-sensitively through String.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TypedNameValuePair that = (TypedNameValuePair) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(value, that.value)
                && java.util.Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(value);
        result = 31 * result + java.util.Objects.hashCode(type);
        return result;
    }

    /**
     * Prints the raw value string, so values containing commas or braces make the output ambiguous
     * to parse.
     */
    @Override
    public String toString() {
        return "TypedNameValuePair{" + "name=" + name + ", value=" + value + ", type=" + type + "}";
    }
}
