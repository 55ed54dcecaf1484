package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.rest.controller.request.MetricDataPoint;

import java.io.Serializable;

/**
 * One metric's value for a timeslice, with the metric it belongs to and the aggregator that
 * produced it (so a metric registered later can be moved to the registered ones).
 */
public class AgentRawMetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AgentRawMetricIdentifier metricIdentifier;
    private final RawMetricValue metricValue;
    /**
     * Transient, so the aggregator is not serialized and is null in a deserialized copy.
     */
    private final transient IMetricAggregator aggregator;

    /**
     * No argument is checked here. Equality stays identity, so RawMetrics matches these values by
     * object, not by metric.
     */
    public AgentRawMetricData(AgentRawMetricIdentifier metricIdentifier, RawMetricValue metricValue, IMetricAggregator aggregator) {
        this.metricIdentifier = metricIdentifier;
        this.metricValue = metricValue;
        this.aggregator = aggregator;
    }

    public AgentRawMetricIdentifier getMetricIdentifier() {
        return metricIdentifier;
    }

    public RawMetricValue getMetricValue() {
        return metricValue;
    }

    public IMetricAggregator getAggregator() {
        return aggregator;
    }

    /**
     * The form sent to the controller: the metric's id and name with the value.
     */
    public MetricDataPoint toDTO() {
        // The id goes out as a decimal string, which is "0" for a metric not yet registered.
        return new MetricDataPoint(String.valueOf(metricIdentifier.getId()), metricIdentifier.getName(), metricValue);
    }

    @Override
    public String toString() {
        return metricIdentifier.getName() + "=" + metricValue;
    }
}
