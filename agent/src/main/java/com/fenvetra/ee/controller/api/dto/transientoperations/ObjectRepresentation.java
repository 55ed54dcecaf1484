/*
 * Renders an object as a tree of strings. Each node holds a name, the object's toString text, its
 * primitive fields as names with string values, and its other fields as nested
 * ObjectRepresentation nodes. The fields are filled through setters, and nothing here checks how
 * the arrays relate to each other.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * An object as text: its toString, primitive fields and nested objects.
 */
public class ObjectRepresentation implements ITransientOperationResult {

    private String name;
    private String toString;
    /**
     * Set separately from primitives, and their lengths are never compared, so the two arrays can
     * disagree in size.
     */
    private String[] primitiveFieldNames;
    private String[] primitives;
    /**
     * As with the primitive arrays, this array and complexObjects are set separately and their
     * lengths are not checked.
     */
    private String[] complexObjectsFieldNames;
    /**
     * The children are of this same type, so the data forms a tree that toString walks through
     * Arrays.toString. A node that reaches itself again would recurse until the stack overflows,
     * and a deep tree yields a very long string.
     */
    private ObjectRepresentation[] complexObjects;

    public ObjectRepresentation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToString() {
        return toString;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }

    public String[] getPrimitiveFieldNames() {
        return primitiveFieldNames;
    }

    public void setPrimitiveFieldNames(String[] primitiveFieldNames) {
        this.primitiveFieldNames = primitiveFieldNames;
    }

    public String[] getPrimitives() {
        return primitives;
    }

    public void setPrimitives(String[] primitives) {
        this.primitives = primitives;
    }

    public String[] getComplexObjectsFieldNames() {
        return complexObjectsFieldNames;
    }

    public void setComplexObjectsFieldNames(String[] complexObjectsFieldNames) {
        this.complexObjectsFieldNames = complexObjectsFieldNames;
    }

    public ObjectRepresentation[] getComplexObjects() {
        return complexObjects;
    }

    public void setComplexObjects(ObjectRepresentation[] complexObjects) {
        this.complexObjects = complexObjects;
    }

    @Override
    public String toString() {
        return "ObjectRepresentation{" + "name=" + name + ", toString=" + toString + ", primitiveFieldNames=" + java.util.Arrays.toString(primitiveFieldNames) + ", primitives=" + java.util.Arrays.toString(primitives) + ", complexObjectsFieldNames=" + java.util.Arrays.toString(complexObjectsFieldNames) + ", complexObjects=" + java.util.Arrays.toString(complexObjects) + "}";
    }
}
