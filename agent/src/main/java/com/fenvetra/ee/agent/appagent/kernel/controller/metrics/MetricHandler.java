/*
 * Adapts the agent's metric generation service to the IMetricHandler interface: each report call
 * turns a metric name and its aggregation, time rollup and cluster rollup settings into an
 * AgentRawMetricIdentifier. It then asks the service's reporter factory for the matching reporter
 * through safeGetAggregator and hands the value to that reporter. The three convenience methods
 * fix a preset trio of settings and funnel into the five-argument reportMetric. Both reportMetric
 * overloads look up their reporter through the private four-argument method, which uses
 * REGULAR_COUNTER hole handling. A type mismatch or overflow while getting a reporter is logged as
 * a warning and that value is dropped.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

public class MetricHandler implements IMetricHandler
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.METRICS.MetricHandler");

    /**
     * Sole dependency; every reporter lookup, factory access and hot enable or disable call is
     * delegated to it.
     */
    private final MetricGenerationService metricService;

    public MetricHandler(
            MetricGenerationService metricGenerationService){
        this.metricService = metricGenerationService;
    }

    /**
     * Allows extraction of aggregator's to produce custom enabled reporters
     * @return The metric reporter factory of the metric service.
     */
    @Override
    public IMetricReporterFactory getAggregatorFactory()
    {
        // Fetched from the service on every call; the private lookup below also goes through this
        // method.
        return metricService.getMetricReporterFactory();
    }

    /**
     * Retrieves a metric reporter from the metric service.
     *
     *
     * @param metricName Metric name which needs to be reported.
     * @param aggregatorType Should the metric be sum or observation
     * @param timeRollupType Should the metric be summed up across time or averaged
     * @param clusterRollupType Should this metric be aggregated across multiple instances of this node
     *
     * @throws MetricReporterTypeMismatchException If the metric is not compatible with what is expected
     * @throws InvalidMetricTypeException If the metric is illegal
     * @throws com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException When the metric service is unable to register metrics.
     * @return  Metric which has been reported on.
     */
    @Override
    public IMetricReporter getMetricReporter(String metricName,
                                             MetricAggregatorType aggregatorType,
                                             MetricTimeRollupType timeRollupType,
                                             MetricClusterRollupType clusterRollupType,
                                             MetricHoleHandlingType metricHoleHandlingType)
                                throws InvalidMetricTypeException, MetricReporterTypeMismatchException, MetricOverflowException
    {
        // Unlike the private lookup, this lets the caller choose the hole handling type, and the
        // declared exceptions go to the caller instead of being logged.
        AgentRawMetricIdentifier id = new AgentRawMetricIdentifier(metricName,aggregatorType,timeRollupType,clusterRollupType, metricHoleHandlingType);
        return metricService.getMetricReporterFactory().safeGetAggregator(id);
    }

    @Override
    public MetricGenerationService getMetricService(){
        return this.metricService;
    }

    @Override
    public void reportAverageMetric(String metricName, long metricValue)
    {
        // Average preset: AVERAGE aggregation, AVERAGE time rollup, and INDIVIDUAL cluster rollup,
        // so values from separate node instances are not combined.
        MetricAggregatorType aggregator = MetricAggregatorType.AVERAGE;
        MetricTimeRollupType timeRollup = MetricTimeRollupType.AVERAGE;
        MetricClusterRollupType clusterRollup = MetricClusterRollupType.INDIVIDUAL;
        reportMetric(metricName, metricValue, aggregator, timeRollup, clusterRollup);
    }
    
    @Override
    public void reportSumMetric(String metricName, long metricValue)
    {
        // Counter preset: SUM aggregation and SUM time rollup, combined COLLECTIVE across node
        // instances.
        MetricAggregatorType aggregator = MetricAggregatorType.SUM;
        MetricTimeRollupType timeRollup = MetricTimeRollupType.SUM;
        MetricClusterRollupType clusterRollup = MetricClusterRollupType.COLLECTIVE;
        reportMetric(metricName, metricValue, aggregator, timeRollup, clusterRollup);
    }

    @Override
    public void reportObservationMetric(String metricName, long metricValue)
    {
        // Observation preset: OBSERVATION aggregation with CURRENT time rollup and COLLECTIVE
        // cluster rollup, unlike the summing and averaging presets above.
        MetricAggregatorType aggregator = MetricAggregatorType.OBSERVATION;
        MetricTimeRollupType timeRollup = MetricTimeRollupType.CURRENT;
        MetricClusterRollupType clusterRollup = MetricClusterRollupType.COLLECTIVE;
        reportMetric(metricName, metricValue, aggregator, timeRollup, clusterRollup);
    }

    @Override
    public void reportMetric(String metricName,
                             long metricValue,
                             long count,
                             long minValue,
                             long maxValue,
                             MetricAggregatorType aggregatorType,
                             MetricTimeRollupType timeRollup,
                             MetricClusterRollupType clusterRollup)

    {

        try{

            // With four arguments this resolves to the private overload, so hole handling is
            // REGULAR_COUNTER; count, minimum and maximum travel with the value in a single report
            // call.
            IMetricReporter reporter = getMetricReporter(metricName, aggregatorType, timeRollup, clusterRollup);
            // The guard avoids building the message string when debug is off, which matters on
            // this per-value path.
            if(logger.isDebugEnabled()){
                logger.debug("Reporting Metric Name [" + metricName + "] Value [" + metricValue + "]");
            }
            reporter.report(metricValue, count, minValue, maxValue);

        }catch (MetricReporterTypeMismatchException e) {
            // Only these two checked failures are caught; the value is not reported for this call,
            // and the stack trace is logged.
            logger.warn("Metric Reporter type mismatch for metric [" + metricName + "]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + metricName + "]", e);
        }
    }

    @Override
    public void reportMetric(String metricName,
                             long metricValue,
                             MetricAggregatorType aggregatorType,
                             MetricTimeRollupType timeRollup,
                             MetricClusterRollupType clusterRollup)
    {
        try{
            IMetricReporter reporter = getMetricReporter(metricName, aggregatorType, timeRollup, clusterRollup);
            if(logger.isDebugEnabled()){
                logger.debug("Reporting Metric Name [" + metricName + "] Value [" + metricValue + "]");
            }
            // Same flow as the overload above, but reports a single value with no count, minimum
            // or maximum.
            reporter.report(metricValue);
        }catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + metricName + "]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + metricName + "]", e);
        }
    }

    /**
     * Retrieves the reporter for the metric, using regular counter hole handling.
     */
    private IMetricReporter getMetricReporter(String metricName,
                                              MetricAggregatorType aggregatorType,
                                              MetricTimeRollupType timeRollup,
                                              MetricClusterRollupType clusterRollup)
                                throws MetricOverflowException, MetricReporterTypeMismatchException
    {
        // Hole handling is fixed to REGULAR_COUNTER, so callers of reportMetric cannot pick
        // another type; the public five-argument lookup is the way to choose one.
        AgentRawMetricIdentifier id = new AgentRawMetricIdentifier(metricName,aggregatorType,timeRollup,clusterRollup, MetricHoleHandlingType.REGULAR_COUNTER);
        IMetricReporter reporter = getAggregatorFactory().safeGetAggregator(id);
        return reporter;
    }

    @Override
    public void hotDisable() {
        // Both hot toggles only forward to the service; this class keeps no enabled state of its
        // own.
        metricService.hotDisable();
    }

    @Override
    public void hotEnable() {
        metricService.hotEnable();
    }
}
