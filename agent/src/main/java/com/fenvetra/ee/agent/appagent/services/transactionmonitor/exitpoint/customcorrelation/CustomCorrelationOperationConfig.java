/*
 * Describes how to read a correlation header out of a payload object. It holds a method name, a
 * field name and key and value type names, plus validation settings, a split-transaction flag and
 * a header key name. Type names are kept as strings and resolved to Class objects on every call
 * through getParamForReflection. The split flag decides whether
 * CustomCorrelationIncomingInterceptor starts a continuing transaction or correlates the current
 * request context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.util.string.StringOperations;

import java.io.Serializable;

public class CustomCorrelationOperationConfig {

    private String methodName;
    private String fieldName;
    private String keyType;
    private String valueType;

    private String payloadValidationClassName;
    private String validationMethod;
    private String payloadValidationKey;

    /**
     * False by default, so correlation of the current request context is used unless set.
     */
    private boolean splitTransaction = false;
    
    private String headerKey;
    
    /**
     * Only the key type is set, so getValueType resolves a null name and returns null.
     */
    public CustomCorrelationOperationConfig(String methodName, String param) {
        this.methodName = methodName;
        this.keyType = param;
    }

    public CustomCorrelationOperationConfig(String methodName, String keyType, String valueType) {
        this.methodName = methodName;
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Resolves the stored name on every call. For example, "java.lang.String" gives String.class.
     */
    public Class getKeyType() {
        return getParamForReflection(keyType);
    }

    public Class getValueType() {
        return getParamForReflection(valueType);
    }

    public String getPayloadValidationClassName() {
        return payloadValidationClassName;
    }

    public void setPayloadValidationClassName(String payloadValidationClassName) {
        this.payloadValidationClassName = payloadValidationClassName;
    }

    public String getPayloadValidationKey() {
        return payloadValidationKey;
    }

    public void setPayloadValidationKey(String payloadValidationKey) {
        this.payloadValidationKey = payloadValidationKey;
    }

    public String getValidationMethod() {
        return validationMethod;
    }

    public void setValidationMethod(String validationMethod) {
        this.validationMethod = validationMethod;
    }
    
    public boolean isSplitTransaction() {
    	return splitTransaction;
    }
    
    public void setSplitTransaction(boolean splitTransaction) {
    	this.splitTransaction = splitTransaction;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Matches names case-insensitively against a short list of simple and fully qualified names. A
     * null or empty name, or "null", yields null. For example, "INTEGER" matches "Integer" and
     * yields Integer.class, and "String[]" yields String[].class.
     */
    public Class getParamForReflection(String param) {
        if (param == null ||
                StringOperations.isEmpty(param) ||
                StringOperations.eqIgnoresCase(param, "null")) {
            return null;
        } else if (StringOperations.eqIgnoresCase(param, "String") ||
                StringOperations.eqIgnoresCase(param, "java.lang.String")) {
            return String.class;
        } else if (StringOperations.eqIgnoresCase(param, "Serializable") ||
                StringOperations.eqIgnoresCase(param, "java.io.Serializable")) {
            return Serializable.class;
        } else if (StringOperations.eqIgnoresCase(param, "Integer") ||
                StringOperations.eqIgnoresCase(param, "java.lang.Integer")) {
            return Integer.class;
        } else if (StringOperations.eqIgnoresCase(param, "Object") ||
                StringOperations.eqIgnoresCase(param, "java.lang.Object")) {
            return Object.class;
        } else if (StringOperations.eqIgnoresCase(param, "String[]") ||
                StringOperations.eqIgnoresCase(param, "java.lang.String[]") ||
                StringOperations.eqIgnoresCase(param, "[Ljava.lang.String") ||
                StringOperations.eqIgnoresCase(param, "[Ljava/lang/String")) {
            return String[].class;
        }

        // Any name not in the list falls back to String.class. For example, "long" resolves to
        // String.class, not a numeric type.
        return String.class;
    }
    
    /**
     * Set the header key name
     */
    public void setHeaderKeyName(String headerKeyName) {
    	this.headerKey = headerKeyName;
    }
    
    /**
     * Get the header key name
     */
    public String getHeaderKeyName() {
    	return headerKey;
    }
}
