/*
 * Groups the counted name/value items of one payload profile under a single profileDataType
 * string. Both fields are plain bean properties. The items array is stored and returned without
 * copying, and toString prints it element by element through Arrays.toString.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Result of servlet payload profiling: the kind of data profiled and the values with their counts.
 */
public class TransientOperationServletPayLoadProfileData implements ITransientOperationResult {

    private String profileDataType;
    /**
     * Each item carries its own load count. The array keeps the order the setter was given.
     */
    private TransientOperationServletPayLoadProfileDataItem[] servletPayLoadProfileDataItems;

    public TransientOperationServletPayLoadProfileData() {
    }

    public String getProfileDataType() {
        return profileDataType;
    }

    public void setProfileDataType(String profileDataType) {
        this.profileDataType = profileDataType;
    }

    public TransientOperationServletPayLoadProfileDataItem[] getServletPayLoadProfileDataItems() {
        return servletPayLoadProfileDataItems;
    }

    public void setServletPayLoadProfileDataItems(TransientOperationServletPayLoadProfileDataItem[] servletPayLoadProfileDataItems) {
        this.servletPayLoadProfileDataItems = servletPayLoadProfileDataItems;
    }

    @Override
    public String toString() {
        return "TransientOperationServletPayLoadProfileData{" + "profileDataType=" + profileDataType + ", servletPayLoadProfileDataItems=" + java.util.Arrays.toString(servletPayLoadProfileDataItems) + "}";
    }
}
