/*
 * One sample of a streamed metric, sent back to the controller. It identifies the metric by id and
 * name and gives its time rollup type, the time the sample was taken and the raw value. Each field
 * is filled through its setter after the no-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import java.util.Date;

/**
 * One value of a streamed metric.
 */
public class StreamingMetricData implements ITransientOperationResult {

    /**
     * A primitive long, so it reads 0 when unset, while MetricStreamRequest keeps its id as a
     * nullable Long.
     */
    private long metricId;
    private String metricName;
    private MetricTimeRollupType type;
    /**
     * The setter keeps the caller's Date object itself, not a copy, so later changes to that Date
     * show through getTimeStamp.
     */
    private Date timeStamp;
    private RawMetricValue rawMetricValue;

    public StreamingMetricData() {
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public MetricTimeRollupType getType() {
        return type;
    }

    public void setType(MetricTimeRollupType type) {
        this.type = type;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public RawMetricValue getRawMetricValue() {
        return rawMetricValue;
    }

    public void setRawMetricValue(RawMetricValue rawMetricValue) {
        this.rawMetricValue = rawMetricValue;
    }

    @Override
    public String toString() {
        return "StreamingMetricData{" + "metricId=" + metricId + ", metricName=" + metricName + ", type=" + type + ", timeStamp=" + timeStamp + ", rawMetricValue=" + rawMetricValue + "}";
    }
}
