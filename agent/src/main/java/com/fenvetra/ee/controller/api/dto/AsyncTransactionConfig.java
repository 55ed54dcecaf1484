/*
 * A mutable data holder for one asynchronous transaction setting of a tier, with a getter and
 * setter per field. The config type chooses how the end is detected. Nothing here ties that type
 * to whether a method definition is set. Equality, hashing and the text form use the six fields
 * declared here.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

/**
 * How the end of asynchronous transactions of a tier is found (for end to end latency): a demarcating method, or the last thread on the tier.
 */
public class AsyncTransactionConfig extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Defaults to true, so a new config is active until it is disabled.
     */
    private boolean enabled = true;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long applicationComponentId;
    private AsyncTransactionConfigType configType;
    private POJOMethodDefinition methodDefinition;
    /**
     * Primitive, so 0 until set; stored as given with no range check.
     */
    private long timeoutInSecs;

    public AsyncTransactionConfig() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public AsyncTransactionConfigType getConfigType() {
        return configType;
    }

    public void setConfigType(AsyncTransactionConfigType configType) {
        this.configType = configType;
    }

    public POJOMethodDefinition getMethodDefinition() {
        return methodDefinition;
    }

    public void setMethodDefinition(POJOMethodDefinition methodDefinition) {
        this.methodDefinition = methodDefinition;
    }

    public long getTimeoutInSecs() {
        return timeoutInSecs;
    }

    public void setTimeoutInSecs(long timeoutInSecs) {
        this.timeoutInSecs = timeoutInSecs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact-class check; fields declared in APersistentObject take no part.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AsyncTransactionConfig that = (AsyncTransactionConfig) o;
        return java.util.Objects.equals(name, that.name)
                && enabled == that.enabled
                && applicationComponentId == that.applicationComponentId
                && java.util.Objects.equals(configType, that.configType)
                && java.util.Objects.equals(methodDefinition, that.methodDefinition)
                && timeoutInSecs == that.timeoutInSecs;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        // Booleans hash through Boolean.hashCode, giving 1231 for true and 1237 for false, so the
        // enabled flag always shifts the result.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(applicationComponentId);
        result = 31 * result + java.util.Objects.hashCode(configType);
        result = 31 * result + java.util.Objects.hashCode(methodDefinition);
        // The timeout is boxed to Long and hashed as (int)(value ^ (value >>> 32)); a timeout of
        // 30 seconds adds 30.
        result = 31 * result + java.util.Objects.hashCode(timeoutInSecs);
        return result;
    }

    @Override
    public String toString() {
        return "AsyncTransactionConfig{" + "name=" + name + ", enabled=" + enabled + ", applicationComponentId=" + applicationComponentId + ", configType=" + configType + ", methodDefinition=" + methodDefinition + ", timeoutInSecs=" + timeoutInSecs + "}";
    }
}
