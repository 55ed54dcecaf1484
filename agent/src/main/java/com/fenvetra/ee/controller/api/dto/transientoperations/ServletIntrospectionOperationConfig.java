/*
 * Controller request to start or stop introspecting servlet requests that match a custom match
 * point definition. It can name a parent transient session by id. Its fields match the plain
 * object introspection config, but this is a separate type, and the class name carried in JSON
 * keeps the two apart.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * Starts or stops (operationType start or stop) looking into servlet requests matching a custom definition.
 */
public class ServletIntrospectionOperationConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * This is a plain string, not an enum, and nothing here checks it against the allowed
     * operation kinds.
     */
    private String operationType;
    /**
     * Says which servlet requests are looked into; it is stored as given and null until set.
     */
    private CustomMatchPointDefinition customMatchPointDefinition;
    /**
     * Null when not set; it links this operation to another transient session by that session's
     * id.
     */
    private String parentTransientSessionId;

    public ServletIntrospectionOperationConfig() {
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public CustomMatchPointDefinition getCustomMatchPointDefinition() {
        return customMatchPointDefinition;
    }

    public void setCustomMatchPointDefinition(CustomMatchPointDefinition customMatchPointDefinition) {
        this.customMatchPointDefinition = customMatchPointDefinition;
    }

    public String getParentTransientSessionId() {
        return parentTransientSessionId;
    }

    public void setParentTransientSessionId(String parentTransientSessionId) {
        this.parentTransientSessionId = parentTransientSessionId;
    }

    @Override
    public String toString() {
        return "ServletIntrospectionOperationConfig{" + "operationType=" + operationType + ", customMatchPointDefinition=" + customMatchPointDefinition + ", parentTransientSessionId=" + parentTransientSessionId + "}";
    }
}
