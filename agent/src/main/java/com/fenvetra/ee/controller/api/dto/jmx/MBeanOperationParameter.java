/*
 * Describes one parameter of an MBean operation by name, description and type name. It is the
 * element type of MBeanOperation's parameter array, and its value equality over all three fields
 * lets that array be compared element by element.
 */
package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A parameter of an MBean operation: name, description and Java type.
 */
public class MBeanOperationParameter implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * The type is held as a name string, and nothing here checks that it names a real class.
     */
    private String type;

    public MBeanOperationParameter() {
    }

    public MBeanOperationParameter(String name, String description, String type) {
        this.name = name;
        this.description = description;
        this.type = type;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass keeps equals symmetric between this class and any subclass.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MBeanOperationParameter that = (MBeanOperationParameter) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(description, that.description)
                && java.util.Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(description);
        // Each field goes through Objects.hashCode, so a null field adds 0. With all three fields
        // null the result is ((17*31)*31)*31 = 506447.
        result = 31 * result + java.util.Objects.hashCode(type);
        return result;
    }

    @Override
    public String toString() {
        return "MBeanOperationParameter{" + "name=" + name + ", description=" + description + ", type=" + type + "}";
    }
}
