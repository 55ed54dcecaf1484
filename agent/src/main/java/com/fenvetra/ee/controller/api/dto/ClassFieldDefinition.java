/*
 * A value pair that names a static field by class name and field name, with equality and hashing
 * over both names. The strings are stored as given, not checked or resolved.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A static field of a class (class name and field name).
 */
public class ClassFieldDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String staticFieldName;

    public ClassFieldDefinition() {
    }

    /**
     * Stores both names as given; null is accepted for either.
     */
    public ClassFieldDefinition(String className, String staticFieldName) {
        this.className = className;
        this.staticFieldName = staticFieldName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }

    public void setStaticFieldName(String staticFieldName) {
        this.staticFieldName = staticFieldName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact-class check, so instances of a subclass never match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ClassFieldDefinition that = (ClassFieldDefinition) o;
        return java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(staticFieldName, that.staticFieldName);
    }

    @Override
    public int hashCode() {
        // With both names null, the hash is (17 * 31 + 0) * 31 + 0 = 16337.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(staticFieldName);
        return result;
    }

    @Override
    public String toString() {
        return "ClassFieldDefinition{" + "className=" + className + ", staticFieldName=" + staticFieldName + "}";
    }
}
