package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.List;

/**
 * The aggregators of all metrics of an agent: hands them out, collects their timeslice values and
 * keeps track of which metrics the controller registered.
 */
public interface IMetricAggregatorFactory extends IMetricReporterFactory {

    /**
     * Drops the metric (e.g. refused by the controller) and its aggregator.
     */
    void purge(AgentRawMetricIdentifier metricIdentifier);

    /**
     * Overload for callers that hold the aggregator rather than its identifier.
     */
    void purge(IMetricAggregator aggregator);

    /**
     * Collects the timeslice's values of every changed aggregator, split into registered metrics
     * and metrics still to register.
     *
     * @param maxMetrics at most this many values, 0 for no limit
     */
    RawMetrics aggregateAll(int maxMetrics, ILogger logger);

    /**
     * Records that the controller registered these metrics (their identifiers carry the ids now).
     */
    void markRegistered(List<AgentRawMetricData> registeredMetrics);

    /**
     * The identifiers recorded through markRegistered.
     */
    AgentRawMetricIdentifier[] getRegisteredMetrics();

    void clearAllAggregators();

    void setMaxMetricsAllowed(int maxMetricsAllowed);
}
