/*
 * Creates metric reporters for JVM metrics from an IMetricHandler. Each method fixes a different
 * pair of aggregator and time rollup, while all use INDIVIDUAL cluster rollup and REGULAR_COUNTER
 * hole handling. Two methods build the metric name from a CategoryNav and counter name via
 * PerformanceCounter, and the other two take a raw name. On any of the three caught
 * reporter-creation exceptions, a method logs a warning with the metric name and returns null, so
 * callers must check for null before reporting.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMXMetricReporter {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMXMetricReporter");

    /**
     * Injectable no-argument constructor; the class holds no instance state, so every method
     * depends only on its arguments.
     */
    @Inject
    public JMXMetricReporter(){
    }

    /**
     * Uses OBSERVATION with CURRENT time rollup; the metric name is the string form of a
     * PerformanceCounter built from nav and counterName.
     */
    public IMetricReporter createJVMReporter(CategoryNav nav, String counterName, IMetricHandler metricService){
        String rawMetricName = new PerformanceCounter(nav, counterName).getStringRepresentation();
        try {
            return metricService.getMetricReporter(rawMetricName, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        } catch (InvalidMetricTypeException e) {
            // Each failure is logged and falls through to the null return below instead of
            // propagating to the caller.
            logger.log(ADLevel.WARN, "Invalid Metric Type for metric ["+rawMetricName+"]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.log(ADLevel.WARN, "Metric Reporter type mismatch for metric ["+rawMetricName+"]", e);
        } catch (MetricOverflowException e) {
            logger.log(ADLevel.WARN, "Metric Size exceeded, could not create reporter for ["+rawMetricName+"]", e);
        }
        return null;
    }

    /**
     * Same naming as createJVMReporter, but with OBSERVATION_FOREVERINCREASING aggregation and SUM
     * time rollup.
     */
    public IMetricReporter createJVMGCMetricReporter(CategoryNav nav, String counterName, IMetricHandler metricService){
        String rawMetricName = new PerformanceCounter(nav, counterName).getStringRepresentation();
        try {
            return metricService.getMetricReporter(rawMetricName, MetricAggregatorType.OBSERVATION_FOREVERINCREASING, MetricTimeRollupType.SUM, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        } catch (InvalidMetricTypeException e) {
            logger.log(ADLevel.WARN, "Invalid Metric Type for metric ["+rawMetricName+"]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.log(ADLevel.WARN, "Metric Reporter type mismatch for metric ["+rawMetricName+"]", e);
        } catch (MetricOverflowException e) {
            logger.log(ADLevel.WARN, "Metric Size exceeded, could not create reporter for ["+rawMetricName+"]", e);
        }
        return null;
    }

    /**
     * Takes rawMetricName as given and uses OBSERVATION_FOREVERINCREASING with CURRENT time
     * rollup; it differs from createJVMGCMetricReporter only in naming and time rollup.
     */
    public IMetricReporter createJVMDeltaReporter(String rawMetricName, IMetricHandler metricService){
        try {
            return metricService.getMetricReporter(rawMetricName, MetricAggregatorType.OBSERVATION_FOREVERINCREASING, MetricTimeRollupType.CURRENT, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        } catch (InvalidMetricTypeException e) {
            logger.log(ADLevel.WARN, "Invalid Metric Type for metric ["+rawMetricName+"]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.log(ADLevel.WARN, "Metric Reporter type mismatch for metric ["+rawMetricName+"]", e);
        } catch (MetricOverflowException e) {
            logger.log(ADLevel.WARN, "Metric Size exceeded, could not create reporter for ["+rawMetricName+"]", e);
        }
        return null;
    }

    /**
     * OBSERVATION with AVERAGE time rollup; CPUProcessUsagePercentHandler uses it for the process
     * cpu percent and checks the result for null.
     */
    public IMetricReporter createJVMCpuUsageReporter(String rawMetricName, IMetricHandler metricService){
        try {
            return metricService.getMetricReporter(rawMetricName, MetricAggregatorType.OBSERVATION, MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
        } catch (InvalidMetricTypeException e) {
            logger.log(ADLevel.WARN, "Invalid Metric Type for metric ["+rawMetricName+"]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.log(ADLevel.WARN, "Metric Reporter type mismatch for metric ["+rawMetricName+"]", e);
        } catch (MetricOverflowException e) {
            logger.log(ADLevel.WARN, "Metric Size exceeded, could not create reporter for ["+rawMetricName+"]", e);
        }
        // Reached only after one of the three caught exceptions has been logged.
        return null;
    }
}
