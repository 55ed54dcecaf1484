package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Combines the values reported for one metric during a timeslice; {@link #aggregate()} gives the
 * timeslice's value and starts the next one.
 */
public interface IMetricAggregator extends IMetricReporter {

    /**
     * Reports a value; with backgroundOK the value may be handed to a background task.
     */
    void report(long value, boolean backgroundOK);

    /**
     * Reports without handing the value to a background task.
     */
    void reportBypassBackgroundProcessing(long value);

    MetricAggregatorType getType();

    /**
     * The value of the timeslice that ends now; the aggregator starts over.
     */
    RawMetricValue aggregate();

    /**
     * The value part of the last aggregate() result.
     */
    long getLastAggregatedValue();

    void resetLastAggregateValue();

    /**
     * True when the value changed since the last timeslice (or the aggregator is new).
     */
    boolean isChanged();

    void setMetricListener(IMetricListener listener);

    void flushMetricsForCurrentThread();
}
