/*
 * Carries the account's edition, three feature switches and a timestamp, and compares and hashes
 * over all five fields. A newly built profile has every switch on, a null edition and timestamp 0,
 * so a receiver that never sets the switches treats all three features as allowed.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * What the account's edition allows: information points, custom exit points and data collectors.
 */
public class AccountProfile implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String edition;
    /**
     * Each switch starts true, so only an explicit setter call with false turns a feature off.
     */
    private boolean informationPointsEnabled = true;
    private boolean customExitPointsEnabled = true;
    private boolean dataCollectorsEnabled = true;
    /**
     * Part of equals and hashCode, so two profiles that differ only in timestamp are unequal.
     */
    private long timestamp;

    public AccountProfile() {
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }

    public boolean isInformationPointsEnabled() {
        return informationPointsEnabled;
    }

    public void setInformationPointsEnabled(boolean informationPointsEnabled) {
        this.informationPointsEnabled = informationPointsEnabled;
    }

    public boolean isCustomExitPointsEnabled() {
        return customExitPointsEnabled;
    }

    public void setCustomExitPointsEnabled(boolean customExitPointsEnabled) {
        this.customExitPointsEnabled = customExitPointsEnabled;
    }

    public boolean isDataCollectorsEnabled() {
        return dataCollectorsEnabled;
    }

    public void setDataCollectorsEnabled(boolean dataCollectorsEnabled) {
        this.dataCollectorsEnabled = dataCollectorsEnabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass equality means an instance of a subclass never equals a plain AccountProfile,
        // which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AccountProfile that = (AccountProfile) o;
        return java.util.Objects.equals(edition, that.edition)
                && informationPointsEnabled == that.informationPointsEnabled
                && customExitPointsEnabled == that.customExitPointsEnabled
                && dataCollectorsEnabled == that.dataCollectorsEnabled
                && timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(edition);
        // Objects.hashCode boxes the boolean; Boolean hashes true as 1231 and false as 1237, so
        // flipping a switch changes the hash.
        result = 31 * result + java.util.Objects.hashCode(informationPointsEnabled);
        result = 31 * result + java.util.Objects.hashCode(customExitPointsEnabled);
        result = 31 * result + java.util.Objects.hashCode(dataCollectorsEnabled);
        // Long hashes as its two 32-bit halves XORed together; a timestamp of 0 adds 0 here.
        result = 31 * result + java.util.Objects.hashCode(timestamp);
        return result;
    }

    @Override
    public String toString() {
        return "AccountProfile{" + "edition=" + edition + ", informationPointsEnabled=" + informationPointsEnabled + ", customExitPointsEnabled=" + customExitPointsEnabled + ", dataCollectorsEnabled=" + dataCollectorsEnabled + ", timestamp=" + timestamp + "}";
    }
}
