/*
 * A mutable settings holder with a getter and setter per field; only the sampling rate has a
 * nonzero default. Equality and hashing use all seven fields, with the two package arrays compared
 * element by element in order. Whether settings changed between two received configurations can
 * therefore be tested with equals.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Call graph capture settings of an application: sampling rate, packages left out or always shown, minimum durations for JDBC and other exit calls, and whether raw SQL (bind values) is captured.
 */
public class CallGraphConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 10 milliseconds; the two minimum-duration fields are primitive and default to 0.
     */
    private int samplingRateInMilliSeconds = 10;
    /**
     * Null until set; Arrays.equals treats a null array and an empty array as different, so
     * switching between them counts as a change.
     */
    private String[] excludedPackages;
    private String[] includedPackages;
    private int minDurationForJDBCCallsInMilliSeconds;
    private int minDurationForExitCallsInMilliSeconds;
    /**
     * False by default, as is hotspotsEnabled.
     */
    private boolean rawSQL;
    private boolean hotspotsEnabled;

    public CallGraphConfiguration() {
    }

    public int getSamplingRateInMilliSeconds() {
        return samplingRateInMilliSeconds;
    }

    public void setSamplingRateInMilliSeconds(int samplingRateInMilliSeconds) {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
    }

    public String[] getExcludedPackages() {
        return excludedPackages;
    }

    public void setExcludedPackages(String[] excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public String[] getIncludedPackages() {
        return includedPackages;
    }

    public void setIncludedPackages(String[] includedPackages) {
        this.includedPackages = includedPackages;
    }

    public int getMinDurationForJDBCCallsInMilliSeconds() {
        return minDurationForJDBCCallsInMilliSeconds;
    }

    public void setMinDurationForJDBCCallsInMilliSeconds(int minDurationForJDBCCallsInMilliSeconds) {
        this.minDurationForJDBCCallsInMilliSeconds = minDurationForJDBCCallsInMilliSeconds;
    }

    public int getMinDurationForExitCallsInMilliSeconds() {
        return minDurationForExitCallsInMilliSeconds;
    }

    public void setMinDurationForExitCallsInMilliSeconds(int minDurationForExitCallsInMilliSeconds) {
        this.minDurationForExitCallsInMilliSeconds = minDurationForExitCallsInMilliSeconds;
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

    public boolean isHotspotsEnabled() {
        return hotspotsEnabled;
    }

    public void setHotspotsEnabled(boolean hotspotsEnabled) {
        this.hotspotsEnabled = hotspotsEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CallGraphConfiguration that = (CallGraphConfiguration) o;
        // Element order matters for the package arrays: {"a","b"} and {"b","a"} are not equal.
        return samplingRateInMilliSeconds == that.samplingRateInMilliSeconds
                && java.util.Arrays.equals(excludedPackages, that.excludedPackages)
                && java.util.Arrays.equals(includedPackages, that.includedPackages)
                && minDurationForJDBCCallsInMilliSeconds == that.minDurationForJDBCCallsInMilliSeconds
                && minDurationForExitCallsInMilliSeconds == that.minDurationForExitCallsInMilliSeconds
                && rawSQL == that.rawSQL
                && hotspotsEnabled == that.hotspotsEnabled;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Objects.hashCode boxes the int to Integer, whose hash is the value itself, so the
        // default 10 adds 10.
        result = 31 * result + java.util.Objects.hashCode(samplingRateInMilliSeconds);
        result = 31 * result + java.util.Arrays.hashCode(excludedPackages);
        result = 31 * result + java.util.Arrays.hashCode(includedPackages);
        result = 31 * result + java.util.Objects.hashCode(minDurationForJDBCCallsInMilliSeconds);
        result = 31 * result + java.util.Objects.hashCode(minDurationForExitCallsInMilliSeconds);
        // Booleans hash to 1231 for true or 1237 for false.
        result = 31 * result + java.util.Objects.hashCode(rawSQL);
        result = 31 * result + java.util.Objects.hashCode(hotspotsEnabled);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the package lists as [x, y], or as null when unset.
        return "CallGraphConfiguration{" + "samplingRateInMilliSeconds=" + samplingRateInMilliSeconds + ", excludedPackages=" + java.util.Arrays.toString(excludedPackages) + ", includedPackages=" + java.util.Arrays.toString(includedPackages) + ", minDurationForJDBCCallsInMilliSeconds=" + minDurationForJDBCCallsInMilliSeconds + ", minDurationForExitCallsInMilliSeconds=" + minDurationForExitCallsInMilliSeconds + ", rawSQL=" + rawSQL + ", hotspotsEnabled=" + hotspotsEnabled + "}";
    }
}
