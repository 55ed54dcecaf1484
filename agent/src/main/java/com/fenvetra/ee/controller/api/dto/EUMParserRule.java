/*
 * Carries one end user monitoring parser rule for server side templates as a mutable bean. It
 * holds a method definition, the names of an invoked class and method, a write method with its
 * parameter string, a header prefix and the int paramIndexes. Equality, hashing and toString take
 * all eight fields into account, so rules compare by content rather than identity. The object
 * checks nothing: unset Strings stay null and paramIndexes stays 0.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * An end user monitoring rule for server side templates: the template method to parse, the call that writes output and where the script goes.
 */
public class EUMParserRule implements SingularitySerializable {

    /**
     * Fixed at 1, so serialized rules remain readable only while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private POJOMethodDefinition methodDefinition;
    private String invokeClassName;
    private String invokeMethodName;
    /**
     * A single int that defaults to 0 when never set; equals treats that the same as an explicit
     * 0.
     */
    private int paramIndexes;
    private String writeMethodName;
    private String writeMethodParams;
    private String headerPrefix;

    public EUMParserRule() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public String getInvokeClassName() {
        return invokeClassName;
    }

    public void setInvokeClassName(String invokeClassName) {
        this.invokeClassName = invokeClassName;
    }

    public String getInvokeMethodName() {
        return invokeMethodName;
    }

    public void setInvokeMethodName(String invokeMethodName) {
        this.invokeMethodName = invokeMethodName;
    }

    public int getParamIndexes() {
        return paramIndexes;
    }

    public void setParamIndexes(int paramIndexes) {
        this.paramIndexes = paramIndexes;
    }

    public String getWriteMethodName() {
        return writeMethodName;
    }

    public void setWriteMethodName(String writeMethodName) {
        this.writeMethodName = writeMethodName;
    }

    public String getWriteMethodParams() {
        return writeMethodParams;
    }

    public void setWriteMethodParams(String writeMethodParams) {
        this.writeMethodParams = writeMethodParams;
    }

    public String getHeaderPrefix() {
        return headerPrefix;
    }

    public void setHeaderPrefix(String headerPrefix) {
        this.headerPrefix = headerPrefix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class rather than instanceof, so subclass instances never match
        // and equals stays symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EUMParserRule that = (EUMParserRule) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(methodDefinition, that.methodDefinition)
                && java.util.Objects.equals(invokeClassName, that.invokeClassName)
                && java.util.Objects.equals(invokeMethodName, that.invokeMethodName)
                && paramIndexes == that.paramIndexes
                && java.util.Objects.equals(writeMethodName, that.writeMethodName)
                && java.util.Objects.equals(writeMethodParams, that.writeMethodParams)
                && java.util.Objects.equals(headerPrefix, that.headerPrefix);
    }

    @Override
    public int hashCode() {
        // Builds the hash by the 31-multiplier chain seeded with 17, in the same field order as
        // equals. When every field is unset, each step adds 0, so the result is 17 times 31 to the
        // eighth power wrapped to int, which is -661954799.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(methodDefinition);
        result = 31 * result + java.util.Objects.hashCode(invokeClassName);
        result = 31 * result + java.util.Objects.hashCode(invokeMethodName);
        result = 31 * result + java.util.Objects.hashCode(paramIndexes);
        result = 31 * result + java.util.Objects.hashCode(writeMethodName);
        result = 31 * result + java.util.Objects.hashCode(writeMethodParams);
        result = 31 * result + java.util.Objects.hashCode(headerPrefix);
        return result;
    }

    @Override
    public String toString() {
        // methodDefinition is printed through its own toString, and null fields appear as the text
        // null.
        return "EUMParserRule{" + "name=" + name + ", methodDefinition=" + methodDefinition + ", invokeClassName=" + invokeClassName + ", invokeMethodName=" + invokeMethodName + ", paramIndexes=" + paramIndexes + ", writeMethodName=" + writeMethodName + ", writeMethodParams=" + writeMethodParams + ", headerPrefix=" + headerPrefix + "}";
    }
}
