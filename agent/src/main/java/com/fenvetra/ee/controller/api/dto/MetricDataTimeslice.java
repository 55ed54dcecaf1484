/*
 * Pairs a slice start time with the MetricValue measured for that slice. equals and hashCode
 * combine both, so equal slices need the same start and field-by-field equal values.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The value of a metric for the time slice starting at startTime.
 */
public class MetricDataTimeslice implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long startTime;
    private MetricValue metricValue;

    public MetricDataTimeslice() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public MetricValue getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(MetricValue metricValue) {
        this.metricValue = metricValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MetricDataTimeslice that = (MetricDataTimeslice) o;
        // Objects.equals treats two null values as equal and otherwise defers to
        // MetricValue.equals, which compares all six numeric fields.
        return startTime == that.startTime
                && java.util.Objects.equals(metricValue, that.metricValue);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // The long is boxed, so its hash is Long.hashCode, the high and low 32 bits XORed
        // together.
        result = 31 * result + java.util.Objects.hashCode(startTime);
        result = 31 * result + java.util.Objects.hashCode(metricValue);
        return result;
    }

    @Override
    public String toString() {
        return "MetricDataTimeslice{" + "startTime=" + startTime + ", metricValue=" + metricValue + "}";
    }
}
