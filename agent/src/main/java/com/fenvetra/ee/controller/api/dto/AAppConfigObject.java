package com.fenvetra.ee.controller.api.dto;

/**
 * A configuration object scoped to one application.
 */
public abstract class AAppConfigObject extends AScopedConfigObject {

    private static final long serialVersionUID = 1L;

    private long applicationId;

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Copies the name, the application id and the scope fields into dto.
     */
    public void deepCopy(AAppConfigObject dto) {
        // Neither id nor version is copied, so dto keeps its own identity; only name, application
        // id and scope fields are overwritten.
        dto.setName(getName());
        dto.setApplicationId(applicationId);
        dto.setBuiltIn(isBuiltIn());
        dto.setCreatedBy(getCreatedBy());
        dto.setCreatedOn(getCreatedOn());
        dto.setModifiedBy(getModifiedBy());
        dto.setModifiedOn(getModifiedOn());
    }

    @Override
    public String toString() {
        return super.toString() + "    applicationId = " + applicationId;
    }
}
