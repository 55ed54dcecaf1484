/*
 * A mutable data holder for one agent operation, with a no-argument constructor and a getter and
 * setter per field, filled by a caller or a serializer. Equality, hashing and the text form all
 * use the same seven fields declared here. Two instances built from equal values therefore compare
 * equal and hash alike. The properties array is handled element by element, not by reference.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * An operation the controller asks an agent to run (e.g. collect logs or thread dumps), with its properties and the action, event and request segment it comes from.
 */
public class AppAgentOperation extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String operationName;
    /**
     * Compared, hashed and printed by contents, so two distinct arrays holding equal pairs in the
     * same order count as equal; order matters, and a null array never equals an empty one.
     */
    private NameValuePair[] properties;
    private String actionGUID;
    private String eventGUID;
    private String rsdGUID;
    private EntityDefinition affectedEntity;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long applicationComponentNodeId;

    public AppAgentOperation() {
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public NameValuePair[] getProperties() {
        return properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    public String getActionGUID() {
        return actionGUID;
    }

    public void setActionGUID(String actionGUID) {
        this.actionGUID = actionGUID;
    }

    public String getEventGUID() {
        return eventGUID;
    }

    public void setEventGUID(String eventGUID) {
        this.eventGUID = eventGUID;
    }

    public String getRsdGUID() {
        return rsdGUID;
    }

    public void setRsdGUID(String rsdGUID) {
        this.rsdGUID = rsdGUID;
    }

    public EntityDefinition getAffectedEntity() {
        return affectedEntity;
    }

    public void setAffectedEntity(EntityDefinition affectedEntity) {
        this.affectedEntity = affectedEntity;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class test means an instance of a subclass never equals an instance of this
        // class, even with identical fields; fields declared in APersistentObject take no part.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AppAgentOperation that = (AppAgentOperation) o;
        return java.util.Objects.equals(operationName, that.operationName)
                && java.util.Arrays.equals(properties, that.properties)
                && java.util.Objects.equals(actionGUID, that.actionGUID)
                && java.util.Objects.equals(eventGUID, that.eventGUID)
                && java.util.Objects.equals(rsdGUID, that.rsdGUID)
                && java.util.Objects.equals(affectedEntity, that.affectedEntity)
                && applicationComponentNodeId == that.applicationComponentNodeId;
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in each field as 31 * result + fieldHash, over the same fields
        // and in the same order as equals, so equal objects get equal hashes.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(operationName);
        result = 31 * result + java.util.Arrays.hashCode(properties);
        result = 31 * result + java.util.Objects.hashCode(actionGUID);
        result = 31 * result + java.util.Objects.hashCode(eventGUID);
        result = 31 * result + java.util.Objects.hashCode(rsdGUID);
        result = 31 * result + java.util.Objects.hashCode(affectedEntity);
        // The long is boxed and hashed as (int)(value ^ (value >>> 32)), so a node id of 5 adds 5.
        result = 31 * result + java.util.Objects.hashCode(applicationComponentNodeId);
        return result;
    }

    @Override
    public String toString() {
        return "AppAgentOperation{" + "operationName=" + operationName + ", properties=" + java.util.Arrays.toString(properties) + ", actionGUID=" + actionGUID + ", eventGUID=" + eventGUID + ", rsdGUID=" + rsdGUID + ", affectedEntity=" + affectedEntity + ", applicationComponentNodeId=" + applicationComponentNodeId + "}";
    }
}
