/*
 * Controller request to stream metrics, naming them by names, by path or by id, and giving the
 * sampling interval in seconds.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Asks for metrics to be streamed: the metric names and how often (seconds).
 */
public class MetricStreamRequest extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;

    private String[] metricNames;
    /**
     * The field initializer runs in the no-argument constructor. A request whose input never calls
     * the setter, such as JSON without this property, therefore streams every 60 seconds. Zero or
     * negative values are not rejected here.
     */
    private int intervalInSecs = 60;

    public MetricStreamRequest() {
    }

    public String[] getMetricNames() {
        return metricNames;
    }

    public void setMetricNames(String[] metricNames) {
        this.metricNames = metricNames;
    }

    public int getIntervalInSecs() {
        return intervalInSecs;
    }

    public void setIntervalInSecs(int intervalInSecs) {
        this.intervalInSecs = intervalInSecs;
    }

    @Override
    public String toString() {
        return "MetricStreamRequest{" + "metricNames=" + java.util.Arrays.toString(metricNames) + ", intervalInSecs=" + intervalInSecs + "}";
    }

    private String metricPath;

    public String getMetricPath() {
        return metricPath;
    }

    public void setMetricPath(String metricPath) {
        this.metricPath = metricPath;
    }

    /**
     * A boxed Long, so null means no id was given. StreamingMetricData uses a primitive metricId
     * instead, which reads 0 when unset.
     */
    private Long metricId;

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }
}
