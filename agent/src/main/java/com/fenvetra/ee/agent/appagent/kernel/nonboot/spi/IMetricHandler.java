/*
 * Reporters are obtained once by name and kind and then reused, while the report methods push a
 * single value without keeping a reporter. getMetricReporter takes the full description of a
 * metric: aggregator, time rollup, cluster rollup and hole handling.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * The agent's entry point for reporting metrics: reporters by metric name and kind, and one-shot
 * report calls for the common kinds (average, sum, observation).
 */
public interface IMetricHandler {

    IMetricReporterFactory getAggregatorFactory();

    /**
     * Fails with a checked exception when the kind is invalid, clashes with an existing reporter
     * of that name, or the metric count overflows.
     */
    IMetricReporter getMetricReporter(String metricName, MetricAggregatorType aggregatorType,
                                      MetricTimeRollupType timeRollupType, MetricClusterRollupType clusterRollupType,
                                      MetricHoleHandlingType metricHoleHandlingType)
            throws InvalidMetricTypeException, MetricReporterTypeMismatchException, MetricOverflowException;

    MetricGenerationService getMetricService();

    void reportAverageMetric(String metricName, long metricValue);

    void reportSumMetric(String metricName, long metricValue);

    void reportObservationMetric(String metricName, long metricValue);

    /**
     * Takes a pre-aggregated value with count, minimum and maximum.
     */
    void reportMetric(String metricName, long metricValue, long count, long minValue, long maxValue,
                      MetricAggregatorType aggregatorType, MetricTimeRollupType timeRollup,
                      MetricClusterRollupType clusterRollup);

    /**
     * Takes a single value, without count, minimum or maximum.
     */
    void reportMetric(String metricName, long metricValue, MetricAggregatorType aggregatorType,
                      MetricTimeRollupType timeRollup, MetricClusterRollupType clusterRollup);

    /**
     * Same signatures as IDataLifecycleListener, though this interface does not extend it.
     */
    void hotDisable();

    void hotEnable();
}
