package com.fenvetra.ee.controller.api.dto;

/**
 * A configuration object scoped to one application component (tier).
 */
public abstract class AAppComponentConfigObject extends AScopedConfigObject {

    private static final long serialVersionUID = 1L;

    private long applicationComponentId;

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    /**
     * Copies the name, the component id and the scope fields into dto.
     */
    public void deepCopy(AAppComponentConfigObject dto) {
        // Neither id nor version is copied, so dto keeps its own identity; only name, component id
        // and scope fields are overwritten.
        dto.setName(getName());
        dto.setApplicationComponentId(applicationComponentId);
        dto.setBuiltIn(isBuiltIn());
        dto.setCreatedBy(getCreatedBy());
        dto.setCreatedOn(getCreatedOn());
        dto.setModifiedBy(getModifiedBy());
        dto.setModifiedOn(getModifiedOn());
    }

    @Override
    public String toString() {
        return super.toString() + "    applicationComponentId = " + applicationComponentId;
    }
}
