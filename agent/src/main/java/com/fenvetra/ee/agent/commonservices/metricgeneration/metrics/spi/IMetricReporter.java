package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

/**
 * Takes the values of one metric.
 */
public interface IMetricReporter {

    /**
     * Reports one value. How it is combined depends on the metric's aggregator kind.
     */
    void report(long value);

    /**
     * Reports values already combined elsewhere: their sum (value), how many there were and their
     * extremes. Only averaging kinds take this form.
     */
    void report(long value, long count, long min, long max);
}
