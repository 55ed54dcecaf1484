/*
 * Identifies one controller entity by type and id as a small value object. Equality and hashing
 * use both fields, so an instance can serve as a map key as long as it is not changed while
 * stored.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.EntityType;

/**
 * Reference to one controller entity: its type and id (0 when the entity is meant by type only).
 */
public class EntityDefinition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private EntityType entityType;
    private long entityId;

    public EntityDefinition() {
    }

    public EntityDefinition(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * The only constructor that sets an id; the other two leave entityId at its default of 0.
     */
    public EntityDefinition(EntityType entityType, long entityId) {
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a plain
        // EntityDefinition.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EntityDefinition that = (EntityDefinition) o;
        return java.util.Objects.equals(entityType, that.entityType)
                && entityId == that.entityId;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(entityType);
        // A long id hashes as its high and low 32 bits XORed. For example, a null type and id 5
        // give 31 * 17 = 527, then 31 * 527 + 5 = 16342.
        result = 31 * result + java.util.Objects.hashCode(entityId);
        return result;
    }

    @Override
    public String toString() {
        return "EntityDefinition{" + "entityType=" + entityType + ", entityId=" + entityId + "}";
    }
}
