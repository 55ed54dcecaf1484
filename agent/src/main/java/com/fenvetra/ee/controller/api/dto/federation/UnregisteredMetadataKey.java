/*
 * Identifies metadata by three values (account, entity id and entity type) and gives them value
 * semantics. The key can therefore be compared and hashed as a unit, as RegisteredMetadata does
 * when it holds one.
 */
package com.fenvetra.ee.controller.api.dto.federation;

import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Key of federation metadata not yet registered: the upstream account, the upstream entity id and its type.
 */
public class UnregisteredMetadataKey implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * accountGuid and entityId are free-form strings; nothing here checks their format or that
     * they are non-null.
     */
    private String accountGuid;
    private String entityId;
    private EntityType entityType;

    public UnregisteredMetadataKey() {
    }

    /**
     * Stores all three arguments as given.
     */
    public UnregisteredMetadataKey(String accountGuid, String entityId, EntityType entityType) {
        this.accountGuid = accountGuid;
        this.entityId = entityId;
        this.entityType = entityType;
    }

    public String getAccountGuid() {
        return accountGuid;
    }

    public void setAccountGuid(String accountGuid) {
        this.accountGuid = accountGuid;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Equal only when the runtime class matches exactly and all three parts match. The same entity
     * id under two different accounts, or with two different types, makes different keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        UnregisteredMetadataKey that = (UnregisteredMetadataKey) o;
        return java.util.Objects.equals(accountGuid, that.accountGuid)
                && java.util.Objects.equals(entityId, that.entityId)
                && java.util.Objects.equals(entityType, that.entityType);
    }

    /**
     * Folds account, entity id and type in that order, each null contributing 0, which keeps it
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(accountGuid);
        result = 31 * result + java.util.Objects.hashCode(entityId);
        result = 31 * result + java.util.Objects.hashCode(entityType);
        return result;
    }

    @Override
    public String toString() {
        return "UnregisteredMetadataKey{" + "accountGuid=" + accountGuid + ", entityId=" + entityId + ", entityType=" + entityType + "}";
    }
}
