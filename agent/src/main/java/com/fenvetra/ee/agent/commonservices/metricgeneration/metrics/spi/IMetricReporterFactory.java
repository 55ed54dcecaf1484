package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

/**
 * Hands out the aggregator of a metric, creating and registering it on first use.
 */
public interface IMetricReporterFactory {

    /**
     * The aggregator tracking the metric, created when there is none yet.
     *
     * @throws MetricOverflowException if the metric limit is reached
     * @throws MetricReporterTypeMismatchException if the name is tracked with another kind
     */
    IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier)
            throws MetricOverflowException, MetricReporterTypeMismatchException;

    /**
     * As {@link #safeGetAggregator(AgentRawMetricIdentifier)}; a new aggregator is also tracked
     * under the other names (its values are reported under each).
     */
    IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier, AgentRawMetricIdentifier[] otherNames)
            throws MetricOverflowException, MetricReporterTypeMismatchException;

    /**
     * The aggregator tracking the metric.
     *
     * @throws MetricUnavailableException if no aggregator tracks it
     */
    IMetricAggregator getAggregator(AgentRawMetricIdentifier metricIdentifier) throws MetricUnavailableException;

    /**
     * A new aggregator of the kind, not tracked under any name yet.
     */
    IMetricAggregator createAggregator(MetricAggregatorType aggregatorType);

    /**
     * Tracks the given aggregator under the name; returns the aggregator that tracks the name
     * afterwards (an earlier one wins).
     */
    IMetricAggregator registerAggregator(AgentRawMetricIdentifier metricIdentifier, IMetricAggregator aggregator);

    /**
     * Derived aggregators are added and removed through their own pair of methods, apart from
     * registerAggregator and the unregisterAggregator overloads below.
     */
    IMetricAggregator registerDerivedAggregator(AgentRawMetricIdentifier metricIdentifier, IMetricAggregator aggregator);

    IMetricAggregator unregisterDerivedAggregator(AgentRawMetricIdentifier metricIdentifier);

    /**
     * Stops tracking by name. The overload below looks the entry up by the aggregator object
     * instead.
     */
    void unregisterAggregator(AgentRawMetricIdentifier metricIdentifier);

    /**
     * Used when the aggregator object is at hand rather than the name it is tracked under.
     */
    void unregisterAggregator(IMetricAggregator aggregator);
}
