/*
 * Holds the limits for one SLA-driven snapshot collection: how many snapshots to take, for how
 * long, the per-minute caps, outlier-only mode and the quiet period afterwards. The constructor
 * fixes the count, the duration and the two volume thresholds. Every other field keeps its Java
 * default (0 or false) until its setter runs. DiagnosticSessionHolder.startDiagnosticSession
 * copies these values into a capture session, so later edits here do not reach a session that has
 * already started.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla;

/**
 * Contains settings for SLA based snapshot collection.
 */
public class SnapshotCollectionConfig {

    private int maxCollections;

    /**
     * Minutes. The holder turns this into milliseconds as mins * 60 * 1000, so 5 becomes 300000.
     */
    private int durationInMins;

    private boolean onCritical;

    private boolean onWarning;

    private int slowVolumePercentageThreshold;

    private int errorVolumePercentageThrehold;

    private boolean collectOutliersOnlyFlag;

    /**
     * Becomes the session's per-minute collection limit. If it is left at 0, isSnapshotNeeded
     * rejects every request, because 0 >= 0.
     */
    private int maxAttemptsPerMin;
    /**
     * A value of 0 switches off the outlier-attempt cap in
     * DiagnosticRequestCaptureSession.isSnapshotNeeded.
     */
    private int maxAttemptsPerMinForOutliers;
    private int quietTimeInMins;

    /**
     * Returned by getQuietTimeInMins while no quiet time has been set.
     */
    public static final int DEFAULT_QUIET_TIME_SLA_COLLECTION_MINS = 30;

    public SnapshotCollectionConfig(int maxCollections, int durationInMins, int slowVolumePercentageThreshold, int errorVolumePercentageThrehold) {
        this.maxCollections = maxCollections;
        this.durationInMins = durationInMins;
        this.slowVolumePercentageThreshold = slowVolumePercentageThreshold;
        this.errorVolumePercentageThrehold = errorVolumePercentageThrehold;
    }

    public int getMaxCollections() {
        return maxCollections;
    }

    public int getDurationInMins() {
        return durationInMins;
    }

    public boolean isOnCritical() {
        return onCritical;
    }

    public void setOnCritical(boolean onCritical) {
        this.onCritical = onCritical;
    }

    public boolean isOnWarning() {
        return onWarning;
    }

    public void setOnWarning(boolean onWarning) {
        this.onWarning = onWarning;
    }

    public int getSlowVolumePercentageThreshold() {
        return slowVolumePercentageThreshold;
    }

    public void setSlowVolumePercentageThreshold(int slowVolumePercentageThreshold) {
        this.slowVolumePercentageThreshold = slowVolumePercentageThreshold;
    }

    public int getErrorVolumePercentageThrehold() {
        return errorVolumePercentageThrehold;
    }

    public void setErrorVolumePercentageThrehold(int errorVolumePercentageThrehold) {
        this.errorVolumePercentageThrehold = errorVolumePercentageThrehold;
    }

    public boolean collectOutliersOnly() {
        return collectOutliersOnlyFlag;
    }

    public void setCollectOutliersOnly(boolean collectOutliersOnly) {
        this.collectOutliersOnlyFlag = collectOutliersOnly;
    }

    public int getMaxAttemptsPerMin() {
        return maxAttemptsPerMin;
    }

    public void setMaxAttemptsPerMin(int maxAttemptsPerMin) {
        this.maxAttemptsPerMin = maxAttemptsPerMin;
    }

    public int getMaxAttemptsPerMinForOutliers() {
        return maxAttemptsPerMinForOutliers;
    }

    public void setMaxAttemptsPerMinForOutliers(int maxAttemptsPerMinForOutliers) {
        this.maxAttemptsPerMinForOutliers = maxAttemptsPerMinForOutliers;
    }

    public int getQuietTimeInMins() {
        // 0 stands for "not set", so an unset config yields 30. Negative values are returned
        // unchanged.
        if (quietTimeInMins == 0) {
            return DEFAULT_QUIET_TIME_SLA_COLLECTION_MINS;
        }
        return quietTimeInMins;
    }

    public void setQuietTimeInMins(int quietTimeInMins) {
        this.quietTimeInMins = quietTimeInMins;
    }
}
