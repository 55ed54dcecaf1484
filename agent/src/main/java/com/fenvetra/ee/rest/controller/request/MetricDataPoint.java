package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * One registered metric's value in a metric data request: the id the controller gave the metric
 * at registration, its name, and the value aggregated over the timeslice.
 */
public class MetricDataPoint {

    private String metricId;
    private String metricName;
    private RawMetricValue value;

    public MetricDataPoint() {
    }

    /**
     * The values are kept as passed, with no checks, so any of them may be null.
     */
    public MetricDataPoint(String metricId, String metricName, RawMetricValue value) {
        this.metricId = metricId;
        this.metricName = metricName;
        this.value = value;
    }

    public String getMetricId() {
        return metricId;
    }

    public String getMetricName() {
        return metricName;
    }

    public RawMetricValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For example, "MetricDataPoint[name (42) = value]". A null field prints as "null".
        return "MetricDataPoint[" + metricName + " (" + metricId + ") = " + value + "]";
    }
}
