/*
 * Holds the identity of one flow target in four plain fields set through setters, with value
 * equality so identifiers can serve as map keys or set members. Which fields matter depends on the
 * kind of target, but equals and hashCode compare all four regardless.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * The target of a call in a transaction flow: a tier (component id), a backend (unresolved backend call id) or another application (entity).
 */
public class TransactionFlowItemIdentifier implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private boolean componentIdentifier;
    private long componentId;
    private long unresolvedBackendCallId;
    private EntityDefinition entity;

    public TransactionFlowItemIdentifier() {
    }

    /**
     * Leaves componentIdentifier false and both ids at 0, so an identifier built this way equals
     * another only if that one also has zero ids and an equal entity.
     */
    public TransactionFlowItemIdentifier(EntityDefinition entity) {
        this.entity = entity;
    }

    public boolean isComponentIdentifier() {
        return componentIdentifier;
    }

    public void setComponentIdentifier(boolean componentIdentifier) {
        this.componentIdentifier = componentIdentifier;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public long getUnresolvedBackendCallId() {
        return unresolvedBackendCallId;
    }

    public void setUnresolvedBackendCallId(long unresolvedBackendCallId) {
        this.unresolvedBackendCallId = unresolvedBackendCallId;
    }

    public EntityDefinition getEntity() {
        return entity;
    }

    public void setEntity(EntityDefinition entity) {
        this.entity = entity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a base instance even when the fields match, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransactionFlowItemIdentifier that = (TransactionFlowItemIdentifier) o;
        // Every field takes part, including ids the identifier's kind does not use, so a component
        // identifier with a leftover backend call id differs from one without it.
        return componentIdentifier == that.componentIdentifier
                && componentId == that.componentId
                && unresolvedBackendCallId == that.unresolvedBackendCallId
                && java.util.Objects.equals(entity, that.entity);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Objects.hashCode boxes each primitive: true hashes to 1231 and false to 1237, and a long
        // v hashes to (int)(v ^ v >>> 32), so a componentId of 5 adds 5; a null entity adds 0.
        result = 31 * result + java.util.Objects.hashCode(componentIdentifier);
        result = 31 * result + java.util.Objects.hashCode(componentId);
        result = 31 * result + java.util.Objects.hashCode(unresolvedBackendCallId);
        result = 31 * result + java.util.Objects.hashCode(entity);
        return result;
    }

    @Override
    public String toString() {
        return "TransactionFlowItemIdentifier{" + "componentIdentifier=" + componentIdentifier + ", componentId=" + componentId + ", unresolvedBackendCallId=" + unresolvedBackendCallId + ", entity=" + entity + "}";
    }
}
