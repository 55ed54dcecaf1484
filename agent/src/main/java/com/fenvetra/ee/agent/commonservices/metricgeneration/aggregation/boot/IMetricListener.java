package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot;

/**
 * Sees every value reported to an aggregator (e.g. for live metric streaming).
 */
public interface IMetricListener {

    /**
     * Receives the single reported value, not the timeslice's aggregate.
     */
    void report(long value);
}
