package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

/**
 * Takes metric values off the reporting threads and applies them to their aggregators later.
 */
public interface IMetricAggregatorBackgroundTask {

    /**
     * Queues a value for the aggregator.
     */
    void process(long value, IMetricAggregator aggregator);

    /**
     * Applies the values queued by the calling thread now.
     */
    void flushForCurrentThread();

    /**
     * Applies every queued value now.
     */
    void flushAllCaches();
}
