/*
 * A mutable bean of snapshot collection settings grouped into three triggers: every n-th
 * occurrence, a timer of every n minutes, and SLA violation. A fresh instance has only the timer
 * enabled, at 10 minutes. The other two triggers are off, but their numeric settings already hold
 * defaults, so switching a trigger on with a setter is enough to make it usable. Nothing here
 * checks ranges, so zero or negative counts and durations are stored as given. equals(),
 * hashCode() and toString() cover all eleven fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * When snapshots are collected: every n-th occurrence, every n minutes, and on SLA violation (how many for how long, outliers only, and the slow and error volume percentages that trigger it).
 */
public class SnapshotCollectionPolicy implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Off by default, so nthOccurance has no effect until this is set to true.
     */
    private boolean occuranceSnapshotCollectionEnabled;
    /**
     * Defaults to 1, which means every occurrence once the occurrence trigger is enabled.
     */
    private int nthOccurance = 1;
    /**
     * The only trigger that starts out enabled.
     */
    private boolean collectSnapshotForEveryNMinutesEnabled = true;
    /**
     * Defaults to 10, so a new policy takes a snapshot every 10 minutes.
     */
    private int minuteFrequency = 10;
    /**
     * Off by default, so the SLA violation settings below do nothing until this is enabled.
     */
    private boolean collectSnapshotOnSLAViolationEnabled;
    /**
     * Defaults to 5 snapshots for each SLA violation.
     */
    private int numberOfSnapshotsToCollectOnSLAViolation = 5;
    /**
     * Defaults to a collection period of 10 minutes after a violation.
     */
    private int onSLAViolationSnapshotCollectionDurationInMinutes = 10;
    /**
     * Off by default, so snapshots are not limited to outliers on a violation.
     */
    private boolean collectOutliersOnlyOnSLAViolation;
    /**
     * Defaults to 2 attempts when collection is limited to outliers.
     */
    private int maxAttemptsForOutliersOnSLAViolation = 2;
    /**
     * Defaults to 10 percent of slow volume for the automatic trigger.
     */
    private int automaticSlowVolumePercentageThreshold = 10;
    /**
     * Defaults to 10 percent of error volume, the same as the slow volume threshold.
     */
    private int automaticErrorVolumePercentageThreshold = 10;

    public SnapshotCollectionPolicy() {
    }

    public boolean isOccuranceSnapshotCollectionEnabled() {
        return occuranceSnapshotCollectionEnabled;
    }

    public void setOccuranceSnapshotCollectionEnabled(boolean occuranceSnapshotCollectionEnabled) {
        this.occuranceSnapshotCollectionEnabled = occuranceSnapshotCollectionEnabled;
    }

    public int getNthOccurance() {
        return nthOccurance;
    }

    public void setNthOccurance(int nthOccurance) {
        this.nthOccurance = nthOccurance;
    }

    public boolean isCollectSnapshotForEveryNMinutesEnabled() {
        return collectSnapshotForEveryNMinutesEnabled;
    }

    public void setCollectSnapshotForEveryNMinutesEnabled(boolean collectSnapshotForEveryNMinutesEnabled) {
        this.collectSnapshotForEveryNMinutesEnabled = collectSnapshotForEveryNMinutesEnabled;
    }

    public int getMinuteFrequency() {
        return minuteFrequency;
    }

    public void setMinuteFrequency(int minuteFrequency) {
        this.minuteFrequency = minuteFrequency;
    }

    public boolean isCollectSnapshotOnSLAViolationEnabled() {
        return collectSnapshotOnSLAViolationEnabled;
    }

    public void setCollectSnapshotOnSLAViolationEnabled(boolean collectSnapshotOnSLAViolationEnabled) {
        this.collectSnapshotOnSLAViolationEnabled = collectSnapshotOnSLAViolationEnabled;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return numberOfSnapshotsToCollectOnSLAViolation;
    }

    public void setNumberOfSnapshotsToCollectOnSLAViolation(int numberOfSnapshotsToCollectOnSLAViolation) {
        this.numberOfSnapshotsToCollectOnSLAViolation = numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public void setOnSLAViolationSnapshotCollectionDurationInMinutes(int onSLAViolationSnapshotCollectionDurationInMinutes) {
        this.onSLAViolationSnapshotCollectionDurationInMinutes = onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return collectOutliersOnlyOnSLAViolation;
    }

    public void setCollectOutliersOnlyOnSLAViolation(boolean collectOutliersOnlyOnSLAViolation) {
        this.collectOutliersOnlyOnSLAViolation = collectOutliersOnlyOnSLAViolation;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return maxAttemptsForOutliersOnSLAViolation;
    }

    public void setMaxAttemptsForOutliersOnSLAViolation(int maxAttemptsForOutliersOnSLAViolation) {
        this.maxAttemptsForOutliersOnSLAViolation = maxAttemptsForOutliersOnSLAViolation;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return automaticSlowVolumePercentageThreshold;
    }

    public void setAutomaticSlowVolumePercentageThreshold(int automaticSlowVolumePercentageThreshold) {
        this.automaticSlowVolumePercentageThreshold = automaticSlowVolumePercentageThreshold;
    }

    public int getAutomaticErrorVolumePercentageThreshold() {
        return automaticErrorVolumePercentageThreshold;
    }

    public void setAutomaticErrorVolumePercentageThreshold(int automaticErrorVolumePercentageThreshold) {
        this.automaticErrorVolumePercentageThreshold = automaticErrorVolumePercentageThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact runtime class, so an instance of a subclass never equals an instance
        // of this class.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SnapshotCollectionPolicy that = (SnapshotCollectionPolicy) o;
        // Compares all eleven primitive fields with ==. Two policies that differ only in a setting
        // for a disabled trigger, such as nthOccurance while occurrence collection is off, are
        // still unequal.
        return occuranceSnapshotCollectionEnabled == that.occuranceSnapshotCollectionEnabled
                && nthOccurance == that.nthOccurance
                && collectSnapshotForEveryNMinutesEnabled == that.collectSnapshotForEveryNMinutesEnabled
                && minuteFrequency == that.minuteFrequency
                && collectSnapshotOnSLAViolationEnabled == that.collectSnapshotOnSLAViolationEnabled
                && numberOfSnapshotsToCollectOnSLAViolation == that.numberOfSnapshotsToCollectOnSLAViolation
                && onSLAViolationSnapshotCollectionDurationInMinutes == that.onSLAViolationSnapshotCollectionDurationInMinutes
                && collectOutliersOnlyOnSLAViolation == that.collectOutliersOnlyOnSLAViolation
                && maxAttemptsForOutliersOnSLAViolation == that.maxAttemptsForOutliersOnSLAViolation
                && automaticSlowVolumePercentageThreshold == that.automaticSlowVolumePercentageThreshold
                && automaticErrorVolumePercentageThreshold == that.automaticErrorVolumePercentageThreshold;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Each boolean adds 1231 for true or 1237 for false, and each int adds its own value,
        // folded in with factor 31 in the same field order as equals().
        result = 31 * result + java.util.Objects.hashCode(occuranceSnapshotCollectionEnabled);
        result = 31 * result + java.util.Objects.hashCode(nthOccurance);
        result = 31 * result + java.util.Objects.hashCode(collectSnapshotForEveryNMinutesEnabled);
        result = 31 * result + java.util.Objects.hashCode(minuteFrequency);
        result = 31 * result + java.util.Objects.hashCode(collectSnapshotOnSLAViolationEnabled);
        result = 31 * result + java.util.Objects.hashCode(numberOfSnapshotsToCollectOnSLAViolation);
        result = 31 * result + java.util.Objects.hashCode(onSLAViolationSnapshotCollectionDurationInMinutes);
        result = 31 * result + java.util.Objects.hashCode(collectOutliersOnlyOnSLAViolation);
        result = 31 * result + java.util.Objects.hashCode(maxAttemptsForOutliersOnSLAViolation);
        result = 31 * result + java.util.Objects.hashCode(automaticSlowVolumePercentageThreshold);
        result = 31 * result + java.util.Objects.hashCode(automaticErrorVolumePercentageThreshold);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the settings of triggers that are disabled.
        return "SnapshotCollectionPolicy{" + "occuranceSnapshotCollectionEnabled=" + occuranceSnapshotCollectionEnabled + ", nthOccurance=" + nthOccurance + ", collectSnapshotForEveryNMinutesEnabled=" + collectSnapshotForEveryNMinutesEnabled + ", minuteFrequency=" + minuteFrequency + ", collectSnapshotOnSLAViolationEnabled=" + collectSnapshotOnSLAViolationEnabled + ", numberOfSnapshotsToCollectOnSLAViolation=" + numberOfSnapshotsToCollectOnSLAViolation + ", onSLAViolationSnapshotCollectionDurationInMinutes=" + onSLAViolationSnapshotCollectionDurationInMinutes + ", collectOutliersOnlyOnSLAViolation=" + collectOutliersOnlyOnSLAViolation + ", maxAttemptsForOutliersOnSLAViolation=" + maxAttemptsForOutliersOnSLAViolation + ", automaticSlowVolumePercentageThreshold=" + automaticSlowVolumePercentageThreshold + ", automaticErrorVolumePercentageThreshold=" + automaticErrorVolumePercentageThreshold + "}";
    }
}
