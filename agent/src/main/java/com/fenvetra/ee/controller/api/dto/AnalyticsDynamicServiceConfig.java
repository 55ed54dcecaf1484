/*
 * Holds the switches and connection details for sending analytics events, plus a timestamp, and
 * compares and hashes over all six fields. Both switches default to false, so a new instance stays
 * off until setEnabled(true) is called.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Where the analytics service sends its events: enabled, automatic data collection, events service URL, account name and access key.
 */
public class AnalyticsDynamicServiceConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false; nothing in this class ties it to autoDataCollection, so each switch is
     * set on its own.
     */
    private boolean enabled;
    private boolean autoDataCollection;
    private String eventServiceURL;
    private String globalAccountName;
    private String accessKey;
    /**
     * Included in equals and hashCode, so two configs with the same settings but different
     * timestamps are unequal.
     */
    private long analyticsDynamicServiceConfigTimestamp;

    /**
     * Leaves every string null, both switches false and the timestamp 0.
     */
    public AnalyticsDynamicServiceConfig() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutoDataCollection() {
        return autoDataCollection;
    }

    public void setAutoDataCollection(boolean autoDataCollection) {
        this.autoDataCollection = autoDataCollection;
    }

    public String getEventServiceURL() {
        return eventServiceURL;
    }

    public void setEventServiceURL(String eventServiceURL) {
        this.eventServiceURL = eventServiceURL;
    }

    public String getGlobalAccountName() {
        return globalAccountName;
    }

    public void setGlobalAccountName(String globalAccountName) {
        this.globalAccountName = globalAccountName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public long getAnalyticsDynamicServiceConfigTimestamp() {
        return analyticsDynamicServiceConfigTimestamp;
    }

    public void setAnalyticsDynamicServiceConfigTimestamp(long analyticsDynamicServiceConfigTimestamp) {
        this.analyticsDynamicServiceConfigTimestamp = analyticsDynamicServiceConfigTimestamp;
    }

    /** Same as isEnabled. */
    public boolean getEnabled() {
        return enabled;
    }
    
    /** Same as isAutoDataCollection. */
    public boolean getAutoDataCollection() {
        return autoDataCollection;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass must match exactly, so a subclass instance never equals a plain config.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AnalyticsDynamicServiceConfig that = (AnalyticsDynamicServiceConfig) o;
        // Primitive fields are compared with ==, string fields with Objects.equals so that two
        // null values count as equal.
        return enabled == that.enabled
                && autoDataCollection == that.autoDataCollection
                && java.util.Objects.equals(eventServiceURL, that.eventServiceURL)
                && java.util.Objects.equals(globalAccountName, that.globalAccountName)
                && java.util.Objects.equals(accessKey, that.accessKey)
                && analyticsDynamicServiceConfigTimestamp == that.analyticsDynamicServiceConfigTimestamp;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // A false switch hashes as 1237 and a true one as 1231, so toggling enabled changes the
        // hash.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Objects.hashCode(autoDataCollection);
        result = 31 * result + java.util.Objects.hashCode(eventServiceURL);
        result = 31 * result + java.util.Objects.hashCode(globalAccountName);
        result = 31 * result + java.util.Objects.hashCode(accessKey);
        // Long.hashCode XORs the upper and lower 32 bits; a timestamp of 0 contributes 0.
        result = 31 * result + java.util.Objects.hashCode(analyticsDynamicServiceConfigTimestamp);
        return result;
    }

    @Override
    public String toString() {
        // Prints all six fields in declaration order, with null for unset strings.
        return "AnalyticsDynamicServiceConfig{" + "enabled=" + enabled + ", autoDataCollection=" + autoDataCollection + ", eventServiceURL=" + eventServiceURL + ", globalAccountName=" + globalAccountName + ", accessKey=" + accessKey + ", analyticsDynamicServiceConfigTimestamp=" + analyticsDynamicServiceConfigTimestamp + "}";
    }
}
