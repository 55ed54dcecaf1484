/*
 * Ties an array of property definitions to one OSType. Equality needs the same OS type and
 * pairwise equal definitions, compared with PropertyDefinition.equals.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Property definitions that apply on one OS type (all OS types when osType is null).
 */
public class OSTypedPropertyDefinitions implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null is a valid value. Under Objects.equals, a null osType equals only another null osType.
     */
    private OSType osType;
    private PropertyDefinition[] propertyDefinitions;

    public OSTypedPropertyDefinitions() {
    }

    public OSTypedPropertyDefinitions(OSType osType, PropertyDefinition[] propertyDefinitions) {
        this.osType = osType;
        this.propertyDefinitions = propertyDefinitions;
    }

    public OSType getOsType() {
        return osType;
    }

    public void setOsType(OSType osType) {
        this.osType = osType;
    }

    public PropertyDefinition[] getPropertyDefinitions() {
        return propertyDefinitions;
    }

    public void setPropertyDefinitions(PropertyDefinition[] propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        OSTypedPropertyDefinitions that = (OSTypedPropertyDefinitions) o;
        // Definition order matters here: the same definitions in a different order compare
        // unequal.
        return java.util.Objects.equals(osType, that.osType)
                && java.util.Arrays.equals(propertyDefinitions, that.propertyDefinitions);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(osType);
        // Arrays.hashCode uses PropertyDefinition.hashCode, which covers only name, type, default
        // string and required. Definitions that differ in other fields can therefore collide here,
        // while equals still tells them apart.
        result = 31 * result + java.util.Arrays.hashCode(propertyDefinitions);
        return result;
    }

    @Override
    public String toString() {
        return "OSTypedPropertyDefinitions{" + "osType=" + osType + ", propertyDefinitions=" + java.util.Arrays.toString(propertyDefinitions) + "}";
    }
}
