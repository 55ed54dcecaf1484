/*
 * Groups the time slices reported for one metric id, in the order the array holds them. Equality
 * and hashing cover both the id and the slices, so two instances match only when the id and every
 * slice match position by position.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * The time slices of one metric.
 */
public class MetricData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long metricId;
    private MetricDataTimeslice[] dataTimeslices;

    public MetricData() {
    }

    public long getMetricId() {
        return metricId;
    }

    public void setMetricId(long metricId) {
        this.metricId = metricId;
    }

    public MetricDataTimeslice[] getDataTimeslices() {
        return dataTimeslices;
    }

    public void setDataTimeslices(MetricDataTimeslice[] dataTimeslices) {
        this.dataTimeslices = dataTimeslices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain MetricData.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MetricData that = (MetricData) o;
        // Arrays.equals compares the slices pairwise with MetricDataTimeslice.equals; two null
        // arrays match, while a null array and an empty one do not.
        return metricId == that.metricId
                && java.util.Arrays.equals(dataTimeslices, that.dataTimeslices);
    }

    @Override
    public int hashCode() {
        // Example: metricId 5 with a null slice array gives 31*17+5 = 532, then 31*532+0 = 16492,
        // because Arrays.hashCode(null) is 0.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(metricId);
        result = 31 * result + java.util.Arrays.hashCode(dataTimeslices);
        return result;
    }

    @Override
    public String toString() {
        return "MetricData{" + "metricId=" + metricId + ", dataTimeslices=" + java.util.Arrays.toString(dataTimeslices) + "}";
    }
}
