/*
 * A mutable definition of one custom logger: name, disable flag, target method and exception
 * parameter index, each with a getter and setter. Equality, hashing and the text form use all four
 * fields.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * A custom logger method whose calls report errors: the method and which parameter holds the exception (-1 for none).
 */
public class CustomLoggerDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * False by default, so a new definition is active until disabled.
     */
    private boolean disable;
    private POJOMethodDefinition definition;
    /**
     * Defaults to -1, the value for no exception parameter, not 0; the setter stores any int
     * without a range check.
     */
    private int methodParamExceptionIndex = -1;

    public CustomLoggerDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }

    public void setMethodParamExceptionIndex(int methodParamExceptionIndex) {
        this.methodParamExceptionIndex = methodParamExceptionIndex;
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
        CustomLoggerDefinition that = (CustomLoggerDefinition) o;
        return java.util.Objects.equals(name, that.name)
                && disable == that.disable
                && java.util.Objects.equals(definition, that.definition)
                && methodParamExceptionIndex == that.methodParamExceptionIndex;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(disable);
        result = 31 * result + java.util.Objects.hashCode(definition);
        // An int hashes to itself, so the default -1 adds -1 at this step.
        result = 31 * result + java.util.Objects.hashCode(methodParamExceptionIndex);
        return result;
    }

    @Override
    public String toString() {
        return "CustomLoggerDefinition{" + "name=" + name + ", disable=" + disable + ", definition=" + definition + ", methodParamExceptionIndex=" + methodParamExceptionIndex + "}";
    }
}
