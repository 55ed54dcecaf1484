package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * How the values reported for a metric within one timeslice are combined.
 */
public enum MetricAggregatorType {
    /** Sum of the values (counts, calls per minute). */
    SUM,
    /** Average of the values, with count, min and max. */
    AVERAGE,
    /** Average that also keeps a moving average and deviation over the last minutes. */
    ADVANCED_AVERAGE,
    /** The last value reported (a gauge). */
    OBSERVATION,
    /** The last value of an ever-increasing counter; the change since the last timeslice is sent. */
    OBSERVATION_FOREVERINCREASING,
    /** A percentile of the values, computed by a percentile algorithm. */
    PERCENTILE
}
