/*
 * Key combining an attached entity with an agent type. equals and hashCode are both computed from
 * those same two fields. Equality also requires the exact same runtime class, so a subclass
 * instance never equals an instance of this class.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.collections.HashCodeUtil;

import java.util.Objects;

@UiCodeGen
@TSCodeGen(exclude = true)
public class HierarchicalConfigKey {
    private EntityDefinition attachedEntity;
    private AgentType agentType;

    public HierarchicalConfigKey() {
    }

    public HierarchicalConfigKey(EntityDefinition entityDef, AgentType agentType) {
        setAttachedEntity(entityDef);
        setAgentType(agentType);
    }

    public EntityDefinition getAttachedEntity() {
        return attachedEntity;
    }

    public void setAttachedEntity(EntityDefinition attachedEntity) {
        this.attachedEntity = attachedEntity;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    @Override
    public int hashCode() {
        // Both fields can be changed through setters, so changing a key after inserting it into a
        // hash-based collection changes its hash and the entry can no longer be found.
        return HashCodeUtil.calculateHashCode(attachedEntity, agentType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && this.getClass() == obj.getClass()) {
            HierarchicalConfigKey key = (HierarchicalConfigKey) obj;
            // Agent types are compared by reference, and entities with Objects.equals, so two keys
            // with null entities match.
            return this.agentType == key.agentType && Objects.equals(this.attachedEntity, key.attachedEntity);
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints "null" when no entity is set, for example "Entity:null, Agent type:" followed by
        // the agent type.
        String entity = "null";
        if (this.attachedEntity != null) {
            entity = this.attachedEntity.toString();
        }
        return "Entity:" + entity + ", Agent type:" + this.agentType;
    }
}
