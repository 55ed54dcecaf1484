/*
 * Controller request to start or stop profiling the payload of servlet requests that match a
 * custom match point definition. It carries a profile type string and can name a parent transient
 * session by id. Every field is filled through its setter after the no-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

/**
 * Starts or stops (operationType start or stop) profiling the payload of servlet requests of a custom definition.
 */
public class ServletPayloadProfileOperationConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * This is a plain string, not an enum, and nothing here checks it against the allowed
     * operation kinds.
     */
    private String operationType;
    private CustomMatchPointDefinition customMatchPointDefinition;
    /**
     * Null when not set; it links this operation to another transient session by that session's
     * id.
     */
    private String parentTransientSessionId;
    /**
     * A free string that nothing here validates; it is null when never set, and toString shows it
     * as null.
     */
    private String profileType;

    public ServletPayloadProfileOperationConfig() {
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

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    @Override
    public String toString() {
        return "ServletPayloadProfileOperationConfig{" + "operationType=" + operationType + ", customMatchPointDefinition=" + customMatchPointDefinition + ", parentTransientSessionId=" + parentTransientSessionId + ", profileType=" + profileType + "}";
    }
}
