/*
 * Names one analytics field of business transaction data together with a type to convert it to and
 * a config type, all plain strings compared by value.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Converts one analytics field of business transaction data to a type (fieldType names the conversion type).
 */
public class AnalyticsBTTypeConversionConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldType;
    private String configType;

    public AnalyticsBTTypeConversionConfig() {
    }

    /**
     * All three parameters are strings, so swapping them compiles but stores values in other
     * fields; the order is fieldName, fieldType, configType.
     */
    public AnalyticsBTTypeConversionConfig(String fieldName, String fieldType, String configType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.configType = configType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AnalyticsBTTypeConversionConfig that = (AnalyticsBTTypeConversionConfig) o;
        // Two configs match only when all three strings match, with null equal to null.
        return java.util.Objects.equals(fieldName, that.fieldName)
                && java.util.Objects.equals(fieldType, that.fieldType)
                && java.util.Objects.equals(configType, that.configType);
    }

    @Override
    public int hashCode() {
        // With all fields null each step multiplies by 31 and adds 0: 527, then 16337, then
        // 506447.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(fieldName);
        result = 31 * result + java.util.Objects.hashCode(fieldType);
        result = 31 * result + java.util.Objects.hashCode(configType);
        return result;
    }

    @Override
    public String toString() {
        // Prints null for each unset field.
        return "AnalyticsBTTypeConversionConfig{" + "fieldName=" + fieldName + ", fieldType=" + fieldType + ", configType=" + configType + "}";
    }
}
