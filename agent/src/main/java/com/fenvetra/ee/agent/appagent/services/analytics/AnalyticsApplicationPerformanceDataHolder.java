package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A holder class to store and dispense auto data collection metric aggregators.
 *
 */
public class AnalyticsApplicationPerformanceDataHolder {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsApplicationPerformanceDataHolder");

    /**
     * Volatile, so a thread that sees the initialized flag as true also sees the aggregators
     * written before it. Each one stays null if its creation failed.
     */
    private volatile IMetricAggregator timeSpentCapturingAnalyticsStackTraceAggregator;
    private volatile IMetricAggregator timeSpentEvaluatingAnalyticsMethodsAggregator;
    private volatile IMetricAggregator timeSpentCollectingAnalyticsAutoDataAggregator;
    private volatile boolean analyticsAutoDataMetricsInitialized;

    /**
     * Used once, during the first lazy initialization.
     */
    private final IMetricReporterFactory aggregatorFactory;

    public AnalyticsApplicationPerformanceDataHolder(IMetricReporterFactory aggregatorFactory) {
        this.aggregatorFactory = aggregatorFactory;
    }

    /**
     * This method initializes the auto data collection analytics metric reporters. If an error occurs during the initialization
     * of this object, the analyticsAutoDataMetricsInitialized flag is set to true to prevent the objects from being used or
     * from trying to re-create the metrics.
     *
     */
    private synchronized void initAnalyticsAutoDataAggregators() {
        if (analyticsAutoDataMetricsInitialized) return;
        try {
            ApplicationPerformanceCounter timeSpentCapturingAnalyticsStackTraceCounter =
                    new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE);
            // The aggregators are created in this order, so a failure partway through leaves the
            // earlier ones usable.
            timeSpentCapturingAnalyticsStackTraceAggregator =
                    aggregatorFactory.safeGetAggregator(timeSpentCapturingAnalyticsStackTraceCounter.generateMetricIdentifier());

            ApplicationPerformanceCounter timeSpentEvaluatingAnalyticsMethodsCounter =
                    new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_EVALUATING_ANALYTICS_METHODS);
            timeSpentEvaluatingAnalyticsMethodsAggregator =
                    aggregatorFactory.safeGetAggregator(timeSpentEvaluatingAnalyticsMethodsCounter.generateMetricIdentifier());

            ApplicationPerformanceCounter timeSpentCollectingAnalyticsAutoDataCounter =
                    new ApplicationPerformanceCounter(BTPerformanceCounterType.TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA);
            timeSpentCollectingAnalyticsAutoDataAggregator =
                    aggregatorFactory.safeGetAggregator(timeSpentCollectingAnalyticsAutoDataCounter.generateMetricIdentifier());
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating analytics auto data metric reporter for application", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, error creating analytics auto data metric reporter for application", e);
        } finally {
            // Set even on failure, so initialization is never retried and failed aggregators stay
            // null for good.
            analyticsAutoDataMetricsInitialized = true;
        }
    }

    /**
     * Gets the IMetricAggregator that will make application-level time spent metrics for auto data stack trace capture.
     *
     * @return -                                    the IMetricAggregator that tracks the amount of time spent capturing stack trace for analytics by the application
     */
    public IMetricAggregator getTimeSpentCapturingAnalyticsStackTraceAggregator() {
        if (!analyticsAutoDataMetricsInitialized) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentCapturingAnalyticsStackTraceAggregator;
    }

    /**
     * Gets the IMetricAggregator that will make application-level time spent metrics for auto data collection evaluation.
     *
     * @return -                                    the IMetricAggregator that tracks the amount of time spent evaluating analytics methods by the application
     */
    public IMetricAggregator getTimeSpentEvaluatingAnalyticsMethodsAggregator() {
        if (!analyticsAutoDataMetricsInitialized) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentEvaluatingAnalyticsMethodsAggregator;
    }

    /**
     * Gets the IMetricAggregator that will make application-level time spent metrics for auto data collection.
     *
     * @return -                                    the IMetricAggregator that tracks the amount of time spent collecting auto data for analytics by the application
     */
    public IMetricAggregator getTimeSpentCollectingAnalyticsAutoDataAggregator() {
        if (!analyticsAutoDataMetricsInitialized) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentCollectingAnalyticsAutoDataAggregator;
    }

}
