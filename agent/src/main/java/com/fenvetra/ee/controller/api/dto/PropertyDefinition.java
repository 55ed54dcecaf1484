/*
 * Defines one configurable property: its name, type, description, default (a string, or a File for
 * FILE properties), required flag, numeric bounds and maximum string length. The default bounds
 * span the full long and int ranges. getDefaultValue picks the default by type, and the static
 * overload looks a definition up by name. createValidProperty builds a Property from the defaults.
 * merge copies every setting except the name. deepCopy builds a fresh definition from the
 * constructor plus merge, and copy adds the id and version on top of deepCopy.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.PropertyType;

import java.util.Objects;

/**
 * Definition of a configurable property: name, type, description, default value, whether it is
 * required, and the allowed range or length of its value.
 */
public class PropertyDefinition extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    /**
     * STRING unless the constructor or setType says otherwise, which decides whether
     * getDefaultValue returns the string or the file.
     */
    private PropertyType type = PropertyType.STRING;

    private String defaultStringValue;

    private File defaultFileValue;

    private boolean required;

    /**
     * Long.MIN_VALUE here, together with Long.MAX_VALUE above, means no long value falls outside
     * the bounds until they are narrowed.
     */
    private long lowerNumericBound = Long.MIN_VALUE;

    private long upperNumericBound = Long.MAX_VALUE;

    /**
     * Integer.MAX_VALUE leaves the length effectively unlimited.
     */
    private int maxStringLength = Integer.MAX_VALUE;

    public PropertyDefinition() {
    }

    /**
     * Sets only name, type and default string; the other fields keep their initializer values.
     */
    public PropertyDefinition(String name, PropertyType type, String defaultStringValue) {
        this.name = name;
        this.type = type;
        this.defaultStringValue = defaultStringValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PropertyType getType() {
        return type;
    }

    public void setType(PropertyType type) {
        this.type = type;
    }

    public String getDefaultStringValue() {
        return defaultStringValue;
    }

    public void setDefaultStringValue(String defaultStringValue) {
        this.defaultStringValue = defaultStringValue;
    }

    public File getDefaultFileValue() {
        return defaultFileValue;
    }

    public void setDefaultFileValue(File defaultFileValue) {
        this.defaultFileValue = defaultFileValue;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public long getLowerNumericBound() {
        return lowerNumericBound;
    }

    public void setLowerNumericBound(long lowerNumericBound) {
        this.lowerNumericBound = lowerNumericBound;
    }

    public long getUpperNumericBound() {
        return upperNumericBound;
    }

    public void setUpperNumericBound(long upperNumericBound) {
        this.upperNumericBound = upperNumericBound;
    }

    public int getMaxStringLength() {
        return maxStringLength;
    }

    public void setMaxStringLength(int maxStringLength) {
        this.maxStringLength = maxStringLength;
    }

    /** The default value: the default file for FILE properties, else the default string. */
    public Object getDefaultValue() {
        // Example: a FILE definition with a default string set still returns defaultFileValue,
        // which may be null, and never the string.
        return type == PropertyType.FILE ? defaultFileValue : defaultStringValue;
    }

    /**
     * The default value of the definition with that name, or null when none has it.
     */
    public static Object getDefaultValue(PropertyDefinition[] definitions, String name) {
        // A null array returns null rather than throwing.
        if (definitions == null) {
            return null;
        }
        for (PropertyDefinition definition : definitions) {
            // Skips null entries and entries without a name. With duplicate names the first match
            // in array order wins, and a null name never matches because equals(null) is false.
            if (definition != null && definition.getName() != null && definition.getName().equals(name)) {
                return definition.getDefaultValue();
            }
        }
        return null;
    }

    /** A property of this definition holding the default value. */
    public Property createValidProperty() {
        // The Property receives the default string whatever the type; for FILE it also gets a copy
        // of the file below.
        Property property = new Property(this, defaultStringValue);
        // Only FILE definitions with a default file get a file binary. It comes from
        // defaultFileValue.deepCopy(), not the field itself.
        if (type == PropertyType.FILE && defaultFileValue != null) {
            property.setFileBinary(defaultFileValue.deepCopy());
        }
        return property;
    }

    /**
     * Takes over every setting of other except the name (used when definitions of the same name
     * are merged).
     */
    public void merge(PropertyDefinition other) {
        // A null argument leaves this definition unchanged.
        if (other == null) {
            return;
        }
        // The name is not copied, so this keeps its identity while taking every other setting from
        // other.
        this.description = other.description;
        this.type = other.type;
        this.defaultStringValue = other.defaultStringValue;
        // The File reference is shared, not copied; deepCopy replaces it right after merging.
        this.defaultFileValue = other.defaultFileValue;
        this.required = other.required;
        this.lowerNumericBound = other.lowerNumericBound;
        this.upperNumericBound = other.upperNumericBound;
        this.maxStringLength = other.maxStringLength;
    }

    /** Copy with the same id and version. */
    @Override
    public PropertyDefinition copy() {
        // deepCopy does not set id or version, so they are copied across here to keep the
        // persistent identity.
        PropertyDefinition copy = deepCopy();
        copy.setId(getId());
        copy.setVersion(getVersion());
        return copy;
    }

    /** Copy as a new object (id and version 0). */
    public PropertyDefinition deepCopy() {
        // The constructor sets name, type and default string, and merge then fills the remaining
        // settings.
        PropertyDefinition copy = new PropertyDefinition(name, type, defaultStringValue);
        copy.merge(this);
        // Without this line the copy would hold the same File object as this definition via merge;
        // here it gets defaultFileValue.deepCopy(), or null.
        copy.setDefaultFileValue(defaultFileValue == null ? null : defaultFileValue.deepCopy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than getClass, so an instance of a subclass can compare equal to
        // a PropertyDefinition.
        if (!(o instanceof PropertyDefinition)) {
            return false;
        }
        PropertyDefinition that = (PropertyDefinition) o;
        return required == that.required && lowerNumericBound == that.lowerNumericBound
                && upperNumericBound == that.upperNumericBound && maxStringLength == that.maxStringLength
                && Objects.equals(name, that.name) && type == that.type
                && Objects.equals(description, that.description)
                && Objects.equals(defaultStringValue, that.defaultStringValue)
                && Objects.equals(defaultFileValue, that.defaultFileValue);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal definitions always hash alike.
        // Definitions differing only in bounds, length, description or file collide.
        return Objects.hash(name, type, defaultStringValue, required);
    }

    @Override
    public String toString() {
        return "PropertyDefinition{name=" + name + ", type=" + type + ", default=" + defaultStringValue
                + ", required=" + required + "}";
    }
}
