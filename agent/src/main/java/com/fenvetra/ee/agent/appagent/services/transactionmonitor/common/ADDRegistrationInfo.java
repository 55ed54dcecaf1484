/*
 * Mutable holder for one ADD's unique key, name, summary and meta-information map. Value equality
 * and the hash cover all four fields with null-safe comparisons. Because every field has a setter,
 * changing one after the object is placed in a hash-based collection changes its hash, and the
 * collection can then lose track of it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

public class ADDRegistrationInfo {
    private String uniqueKey;
    private String addName;
    private String addSummary;
    /**
     * Stored as given, so the caller and this object share the same map, and later changes through
     * either are visible to both.
     */
    private Map<String, String> metaInfoProperties;

    public ADDRegistrationInfo(String uniqueKey, String addName, String addSummary, Map<String, String> metaInfoProperties) {
        this.uniqueKey = uniqueKey;
        this.addName = addName;
        this.addSummary = addSummary;
        this.metaInfoProperties = metaInfoProperties;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public Map<String, String> getMetaInfoProperties() {
        return metaInfoProperties;
    }

    public void setMetaInfoProperties(Map<String, String> metaInfoProperties) {
        this.metaInfoProperties = metaInfoProperties;
    }

    public String getAddName() {
        return addName;
    }

    public void setAddName(String addName) {
        this.addName = addName;
    }

    public String getAddSummary() {
        return addSummary;
    }

    public void setAddSummary(String addSummary) {
        this.addSummary = addSummary;
    }

    @Override
    public String toString() {
        return "ADDRegistrationInfo{" +
                "uniqueKey='" + uniqueKey + '\'' +
                ", addName='" + addName + '\'' +
                ", addSummary='" + addSummary + '\'' +
                ", metaInfoProperties=" + metaInfoProperties +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ADDRegistrationInfo that = (ADDRegistrationInfo) o;

        // Two nulls count as equal for each field, and a null never equals a non-null. The exact
        // class must match, so a subclass instance is never equal to a base instance.
        if (addName != null ? !addName.equals(that.addName) : that.addName != null) return false;
        if (addSummary != null ? !addSummary.equals(that.addSummary) : that.addSummary != null) return false;
        if (metaInfoProperties != null ? !metaInfoProperties.equals(that.metaInfoProperties) : that.metaInfoProperties != null)
            return false;
        if (uniqueKey != null ? !uniqueKey.equals(that.uniqueKey) : that.uniqueKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order (key, name, summary, map) as result = 31 * result + fieldHash,
        // with null contributing 0. For example, all four null gives 0.
        int result = uniqueKey != null ? uniqueKey.hashCode() : 0;
        result = 31 * result + (addName != null ? addName.hashCode() : 0);
        result = 31 * result + (addSummary != null ? addSummary.hashCode() : 0);
        result = 31 * result + (metaInfoProperties != null ? metaInfoProperties.hashCode() : 0);
        return result;
    }
}
