package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;

import java.util.List;

/**
 * Takes the metrics of each timeslice to the controller: registers new metric names, then sends
 * the values of registered metrics.
 */
public interface IMetricSubscriber {

    /**
     * Registers the metrics with the controller.
     *
     * @return the metrics the controller registered (their identifiers now carry the ids)
     */
    List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                             IMetricAggregatorFactory aggregatorFactory) throws MetricRegistrationException;

    /**
     * Sends the values of one timeslice to the controller. Any failure reaches the caller as
     * MetricSendException, and the values are not sent.
     */
    void publish(MetricsForTimeslice metrics) throws MetricSendException;

    /**
     * True once the agent is registered with its controller.
     */
    boolean isInitialized();

    void report2MetricManager(int size);

    void hotDisable();

    void hotEnable();
}
