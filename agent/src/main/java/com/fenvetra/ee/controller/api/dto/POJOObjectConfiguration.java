/*
 * Records how to reach a monitored object: three independent flags (method, constructor, static
 * field), a method definition, a class field definition, and the transformer that yields its
 * identifying name. The class only stores these values. Any choice between the method and field
 * paths is made by code that reads the flags. Every field takes part in equals, hashCode and
 * toString.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * How a monitored object is found: returned by a method or constructor, or held in a static field; identifyingName turns it into the name shown in reports.
 */
public class POJOObjectConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ObjectDataTransformer identifyingName;
    /**
     * The three flags are separate booleans, each false by default, and no setter here clears the
     * others when one is set.
     */
    private boolean method;
    private boolean constructor;
    private boolean staticField;
    /**
     * Stays null until it is set; equals and hashCode handle a null through Objects.
     */
    private POJOMethodDefinition pojoMethod;
    /**
     * Also null by default. Its equality rests on ClassFieldDefinition.equals.
     */
    private ClassFieldDefinition classField;

    public POJOObjectConfiguration() {
    }

    public ObjectDataTransformer getIdentifyingName() {
        return identifyingName;
    }

    public void setIdentifyingName(ObjectDataTransformer identifyingName) {
        this.identifyingName = identifyingName;
    }

    public boolean isMethod() {
        return method;
    }

    public void setMethod(boolean method) {
        this.method = method;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public void setConstructor(boolean constructor) {
        this.constructor = constructor;
    }

    public boolean isStaticField() {
        return staticField;
    }

    public void setStaticField(boolean staticField) {
        this.staticField = staticField;
    }

    public POJOMethodDefinition getPojoMethod() {
        return pojoMethod;
    }

    public void setPojoMethod(POJOMethodDefinition pojoMethod) {
        this.pojoMethod = pojoMethod;
    }

    public ClassFieldDefinition getClassField() {
        return classField;
    }

    public void setClassField(ClassFieldDefinition classField) {
        this.classField = classField;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        POJOObjectConfiguration that = (POJOObjectConfiguration) o;
        // Compares all six fields, so two configurations that differ only in a flag the readers
        // ignore are still unequal.
        return java.util.Objects.equals(identifyingName, that.identifyingName)
                && method == that.method
                && constructor == that.constructor
                && staticField == that.staticField
                && java.util.Objects.equals(pojoMethod, that.pojoMethod)
                && java.util.Objects.equals(classField, that.classField);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(identifyingName);
        // The boolean flags are boxed, each adding 1231 (true) or 1237 (false) into the running
        // hash.
        result = 31 * result + java.util.Objects.hashCode(method);
        result = 31 * result + java.util.Objects.hashCode(constructor);
        result = 31 * result + java.util.Objects.hashCode(staticField);
        result = 31 * result + java.util.Objects.hashCode(pojoMethod);
        result = 31 * result + java.util.Objects.hashCode(classField);
        return result;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, or "null" when unset.
        return "POJOObjectConfiguration{" + "identifyingName=" + identifyingName + ", method=" + method + ", constructor=" + constructor + ", staticField=" + staticField + ", pojoMethod=" + pojoMethod + ", classField=" + classField + "}";
    }
}
