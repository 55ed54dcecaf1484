/*
 * Carries one backend's registration data in both directions: the agent fills resolution info,
 * display name and metaInfo, and the two id fields hold the controller's answer. Besides getters
 * and setters, it defines equals, hashCode and toString over the five fields declared here.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A backend the agent registers: how it is identified (resolution info), its display name and extra properties; the controller answers with its id and the tier or application it resolves to.
 */
public class UnresolvedBackendCallInfo extends APersistentObject implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private NodeResolutionInfo resolutionInfo;
    private String displayName;
    /**
     * The setter and getter hand over the array reference itself, so later changes a caller makes
     * to the array show up in this object.
     */
    private NameValuePair[] metaInfo;
    /**
     * Both ids stay 0 until their setters run.
     */
    private long applicationComponentId;
    private long destinationApplicationId;

    public UnresolvedBackendCallInfo() {
    }

    public NodeResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    public void setResolutionInfo(NodeResolutionInfo resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public NameValuePair[] getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public long getApplicationComponentId() {
        return applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public long getDestinationApplicationId() {
        return destinationApplicationId;
    }

    public void setDestinationApplicationId(long destinationApplicationId) {
        this.destinationApplicationId = destinationApplicationId;
    }

    /**
     * Compares only fields declared in this class, so state held by APersistentObject plays no
     * part. metaInfo goes through Arrays.equals, which matches element by element, treats two null
     * arrays as equal and treats a null array as unequal to an empty one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        UnresolvedBackendCallInfo that = (UnresolvedBackendCallInfo) o;
        return java.util.Objects.equals(resolutionInfo, that.resolutionInfo)
                && java.util.Objects.equals(displayName, that.displayName)
                && java.util.Arrays.equals(metaInfo, that.metaInfo)
                && applicationComponentId == that.applicationComponentId
                && destinationApplicationId == that.destinationApplicationId;
    }

    /**
     * Arrays.hashCode keeps this consistent with Arrays.equals: it returns 0 for a null array and
     * otherwise combines each element's hash, so equal arrays in different objects hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(resolutionInfo);
        result = 31 * result + java.util.Objects.hashCode(displayName);
        result = 31 * result + java.util.Arrays.hashCode(metaInfo);
        result = 31 * result + java.util.Objects.hashCode(applicationComponentId);
        result = 31 * result + java.util.Objects.hashCode(destinationApplicationId);
        return result;
    }

    @Override
    public String toString() {
        return "UnresolvedBackendCallInfo{" + "resolutionInfo=" + resolutionInfo + ", displayName=" + displayName + ", metaInfo=" + java.util.Arrays.toString(metaInfo) + ", applicationComponentId=" + applicationComponentId + ", destinationApplicationId=" + destinationApplicationId + "}";
    }
}
