/*
 * Holds a list of field conversions next to a timestamp; equals is not overridden, so two
 * instances compare by identity even with equal contents.
 */
package com.fenvetra.ee.controller.api.dto;

import java.util.List;

/**
 * The analytics type conversions of an application, with the time they last changed.
 */
public class AnalyticsBTTypeConversionConfigs implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list is stored as passed, not copied, and a null list prints as null in toString.
     */
    private List<AnalyticsBTTypeConversionConfig> analyticsTypeConfigs;
    /**
     * Starts at 0 until a timestamp is set.
     */
    private long analyticsTypeConversionConfigTimestamp;

    public AnalyticsBTTypeConversionConfigs() {
    }

    public List<AnalyticsBTTypeConversionConfig> getAnalyticsTypeConfigs() {
        return analyticsTypeConfigs;
    }

    public void setAnalyticsTypeConfigs(List<AnalyticsBTTypeConversionConfig> analyticsTypeConfigs) {
        this.analyticsTypeConfigs = analyticsTypeConfigs;
    }

    public long getAnalyticsTypeConversionConfigTimestamp() {
        return analyticsTypeConversionConfigTimestamp;
    }

    public void setAnalyticsTypeConversionConfigTimestamp(long analyticsTypeConversionConfigTimestamp) {
        this.analyticsTypeConversionConfigTimestamp = analyticsTypeConversionConfigTimestamp;
    }

    @Override
    public String toString() {
        return "AnalyticsBTTypeConversionConfigs{" + "analyticsTypeConfigs=" + analyticsTypeConfigs + ", analyticsTypeConversionConfigTimestamp=" + analyticsTypeConversionConfigTimestamp + "}";
    }
}
