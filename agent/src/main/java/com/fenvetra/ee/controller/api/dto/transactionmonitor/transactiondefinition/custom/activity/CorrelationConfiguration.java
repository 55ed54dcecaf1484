/*
 * Holds the correlation settings of a custom activity as mutable fields with getters and setters
 * and no checks, so any mix of access type, field name and header key can be set at the same time.
 * The types and paramClasses arrays are set separately, and nothing here keeps them consistent
 * with each other or with accessMethod. ActivityProducerConsumerConfiguration hands out these same
 * arrays from its getTypes and getParamClasses. Without equals or hashCode, instances compare by
 * identity.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * How a custom activity's producer and consumer are correlated: where the payload is (payloadPointerConfig) and how the correlation value is put on it or read from it (access type and method, field name, header key, parameter types), the call that does it and its validator, and how long unmatched correlations are kept.
 */
public class CorrelationConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private POJOMethodDefinition instrumentationConfig;
    private ValidatorConfig instrumentationPointValidatorConfig;
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private ValidatorConfig correlationPointValidatorConfig;
    /**
     * A free-form string with no check against a fixed set of values; an unknown value is stored
     * as given.
     */
    private String accessType;
    private String accessMethod;
    private String fieldName;
    private String headerKey;
    private String[] types;
    /**
     * Holds Class objects rather than names; under Java serialization, reading them back needs
     * those classes to be loadable where the object is read.
     */
    private Class[] paramClasses;
    /**
     * No unit or range is enforced; any long is stored, including 0 or a negative value, and 0 is
     * also the value when it is never set.
     */
    private long crcAutoPurgeTimeout;

    public CorrelationConfiguration() {
    }

    public POJOMethodDefinition getInstrumentationConfig() {
        return instrumentationConfig;
    }

    public void setInstrumentationConfig(POJOMethodDefinition instrumentationConfig) {
        this.instrumentationConfig = instrumentationConfig;
    }

    public ValidatorConfig getInstrumentationPointValidatorConfig() {
        return instrumentationPointValidatorConfig;
    }

    public void setInstrumentationPointValidatorConfig(ValidatorConfig instrumentationPointValidatorConfig) {
        this.instrumentationPointValidatorConfig = instrumentationPointValidatorConfig;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public ValidatorConfig getCorrelationPointValidatorConfig() {
        return correlationPointValidatorConfig;
    }

    public void setCorrelationPointValidatorConfig(ValidatorConfig correlationPointValidatorConfig) {
        this.correlationPointValidatorConfig = correlationPointValidatorConfig;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

    public void setAccessMethod(String accessMethod) {
        this.accessMethod = accessMethod;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public String[] getTypes() {
        return types;
    }

    /**
     * The array is kept by reference, so later edits by the caller show here and through
     * ActivityProducerConsumerConfiguration.getTypes.
     */
    public void setTypes(String[] types) {
        this.types = types;
    }

    public Class[] getParamClasses() {
        return paramClasses;
    }

    public void setParamClasses(Class[] paramClasses) {
        this.paramClasses = paramClasses;
    }

    public long getCrcAutoPurgeTimeout() {
        return crcAutoPurgeTimeout;
    }

    public void setCrcAutoPurgeTimeout(long crcAutoPurgeTimeout) {
        this.crcAutoPurgeTimeout = crcAutoPurgeTimeout;
    }

    @Override
    public String toString() {
        // Prints both arrays element by element through Arrays.toString; a null array shows as
        // null.
        return "CorrelationConfiguration{" + "instrumentationConfig=" + instrumentationConfig + ", instrumentationPointValidatorConfig=" + instrumentationPointValidatorConfig + ", payloadPointerConfig=" + payloadPointerConfig + ", correlationPointValidatorConfig=" + correlationPointValidatorConfig + ", accessType=" + accessType + ", accessMethod=" + accessMethod + ", fieldName=" + fieldName + ", headerKey=" + headerKey + ", types=" + java.util.Arrays.toString(types) + ", paramClasses=" + java.util.Arrays.toString(paramClasses) + ", crcAutoPurgeTimeout=" + crcAutoPurgeTimeout + "}";
    }
}
