/*
 * Counts internal agent errors by reporting increments to a metric aggregator that is created on
 * first use. The constructor only stores the aggregator factory. incrementInternalErrorCount calls
 * getEPMMetricAggregator when no aggregator is held, keeps the result in a volatile field and
 * reports each increment to it. If creation fails, that increment is dropped and the next call
 * tries again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import javax.inject.Inject;

public class InternalErrorMetricHolder {

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.InternalErrorMetricHolder");

    /**
     * Null until the first successful creation; volatile so a value set by one thread is visible
     * to others.
     */
    private volatile IMetricAggregator epmInternalErrorsAggregator;
    private final IMetricReporterFactory metricAggregatorFactory;

    @Inject
    InternalErrorMetricHolder(MetricGenerationServiceFactory metricGenerationServiceFactory) {
        this.metricAggregatorFactory = metricGenerationServiceFactory.getMetricGenerationService().getMetricAggregatorFactory();
    }

    void incrementInternalErrorCount(long incrementValue) {
        if (epmInternalErrorsAggregator == null) {
            // Only a non-null result is kept, so a failed lookup is retried on the next increment.
            epmInternalErrorsAggregator = getEPMMetricAggregator("Internal Errors per Minute");
            if (epmInternalErrorsAggregator == null) {
                return;
            }
        }
        epmInternalErrorsAggregator.report(incrementValue);
    }

    /**
     * Builds the identifier for a counter under the Agent and Internal Errors categories: summed,
     * averaged over time, rolled up collectively across the cluster and treated as a rate counter
     * for holes. Any exception from the factory is logged and turned into null.
     */
    private IMetricAggregator getEPMMetricAggregator(String metricName) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Internal Errors");

        PerformanceCounter counterString = new PerformanceCounter(metricPrefix,
                metricName);

        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                MetricAggregatorType.SUM, MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.COLLECTIVE, MetricHoleHandlingType.RATE_COUNTER);
        try {
            return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for internal error count", e);
            return null;
        }
    }
}
