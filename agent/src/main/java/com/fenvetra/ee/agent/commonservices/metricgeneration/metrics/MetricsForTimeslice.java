/*
 * Pairs a timeslice start with its RawMetrics for IMetricSubscriber.publish. Both fields are final
 * and set once in the constructor.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import java.io.Serializable;
import java.util.Date;

/**
 * The metric values of one timeslice with the (controller-time) minute the timeslice starts at.
 */
public class MetricsForTimeslice implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The Date is stored and returned as the same object, so changes made to it by any holder show
     * through.
     */
    private final Date timesliceStartTimestamp;
    private final RawMetrics metrics;

    public MetricsForTimeslice(Date timesliceStartTimestamp, RawMetrics metrics) {
        this.timesliceStartTimestamp = timesliceStartTimestamp;
        this.metrics = metrics;
    }

    public Date getTimesliceStartTimestamp() {
        return timesliceStartTimestamp;
    }

    public RawMetrics getMetrics() {
        return metrics;
    }

    @Override
    public String toString() {
        return "MetricsForTimeslice[" + timesliceStartTimestamp + ", " + metrics + "]";
    }
}
