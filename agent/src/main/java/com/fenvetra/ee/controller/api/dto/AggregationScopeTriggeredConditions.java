/*
 * Groups the triggered conditions of one scope, named either by an entity definition or by a JMX
 * pool name. Equality and hashing cover the entity definition, the pool name and the conditions
 * array together.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The triggered conditions of one aggregation scope (an entity, or a JMX pool by name).
 */
public class AggregationScopeTriggeredConditions implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private EntityDefinition entityDefinition;
    private String jmxPoolName;
    /**
     * Stored by reference, so changing the array after setConditions also changes this object's
     * equality and hash.
     */
    private TriggeredCondition[] conditions;

    public AggregationScopeTriggeredConditions() {
    }

    public EntityDefinition getEntityDefinition() {
        return entityDefinition;
    }

    public void setEntityDefinition(EntityDefinition entityDefinition) {
        this.entityDefinition = entityDefinition;
    }

    public String getJmxPoolName() {
        return jmxPoolName;
    }

    public void setJmxPoolName(String jmxPoolName) {
        this.jmxPoolName = jmxPoolName;
    }

    public TriggeredCondition[] getConditions() {
        return conditions;
    }

    public void setConditions(TriggeredCondition[] conditions) {
        this.conditions = conditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AggregationScopeTriggeredConditions that = (AggregationScopeTriggeredConditions) o;
        // entityDefinition is compared through its own equals, so this result is only as strict as
        // EntityDefinition's equals.
        return java.util.Objects.equals(entityDefinition, that.entityDefinition)
                && java.util.Objects.equals(jmxPoolName, that.jmxPoolName)
                && java.util.Arrays.equals(conditions, that.conditions);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(entityDefinition);
        result = 31 * result + java.util.Objects.hashCode(jmxPoolName);
        // Arrays.hashCode depends on element order, as Arrays.equals does, so the same conditions
        // in a different order give a different hash and are unequal.
        result = 31 * result + java.util.Arrays.hashCode(conditions);
        return result;
    }

    @Override
    public String toString() {
        return "AggregationScopeTriggeredConditions{" + "entityDefinition=" + entityDefinition + ", jmxPoolName=" + jmxPoolName + ", conditions=" + java.util.Arrays.toString(conditions) + "}";
    }
}
