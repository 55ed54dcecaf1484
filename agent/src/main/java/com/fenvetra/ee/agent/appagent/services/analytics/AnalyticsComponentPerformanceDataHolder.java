/*
 * Lazily creates and holds three component-level metric aggregators that record time spent
 * capturing stack traces, evaluating methods and collecting auto data for analytics. The first
 * getter call runs a single synchronized initialization that builds all three together from the
 * component ID on the config channel; after that the fields are only read. A creation failure
 * leaves its aggregator null, and because initialization runs at most once, that getter keeps
 * returning null.
 */
package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentPerformanceCounter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AnalyticsComponentPerformanceDataHolder {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsComponentPerformanceDataHolder");

    /**
     * Volatile so the unsynchronized null check in each getter sees the values written inside the
     * synchronized initializer.
     */
    private volatile IMetricAggregator timeSpentCapturingAnalyticsStackTraceAggregator;
    private volatile IMetricAggregator timeSpentEvaluatingAnalyticsMethodsAggregator;
    private volatile IMetricAggregator timeSpentCollectingAnalyticsAutoDataAggregator;
    private volatile boolean analyticsAutoDataMetricsInitialized;

    private final IMetricReporterFactory aggregatorFactory;
    private final IConfigManager configManager;

    public AnalyticsComponentPerformanceDataHolder(IMetricReporterFactory aggregatorFactory,
                                                   IConfigManager configManager) {
        this.aggregatorFactory = aggregatorFactory;
        this.configManager = configManager;
    }

    /**
     * The flag is checked under the lock, so concurrent first calls build the aggregators once; it
     * is set in finally, so even a runtime exception from one creation blocks any retry and leaves
     * the later fields null.
     */
    private synchronized void initAnalyticsAutoDataAggregators() {
        if (!analyticsAutoDataMetricsInitialized) {
            try {
                timeSpentCapturingAnalyticsStackTraceAggregator = createMetricAggregator(
                        BTPerformanceCounterType.TIME_SPENT_CAPTURING_ANALYTICS_STACK_TRACE);
                timeSpentEvaluatingAnalyticsMethodsAggregator = createMetricAggregator(
                        BTPerformanceCounterType.TIME_SPENT_EVALUATING_ANALYTICS_METHODS);
                timeSpentCollectingAnalyticsAutoDataAggregator = createMetricAggregator(
                        BTPerformanceCounterType.TIME_SPENT_COLLECTING_ANALYTICS_AUTO_DATA);
            } finally {
                analyticsAutoDataMetricsInitialized = true;
            }
        }
    }

    /**
     * Derives the metric identifier from a counter built from the component ID and the given type,
     * and returns null when the factory reports a type mismatch or metric overflow; other
     * exceptions propagate to the caller.
     */
    private IMetricAggregator createMetricAggregator(BTPerformanceCounterType type) {
        IMetricAggregator reporter = null;
        try {
            ComponentPerformanceCounter performanceCounter =
                    new ComponentPerformanceCounter(configManager.getIConfigChannel().getComponentID(), null, type);
            reporter = aggregatorFactory.safeGetAggregator(performanceCounter.generateMetricIdentifier());
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Error creating metric reporter for component", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric overflow, Error creating metric reporter for component", e);
        }
        return reporter;
    }

    public IMetricAggregator getTimeSpentCapturingAnalyticsStackTraceAggregator() {
        // A null field after initialization is not retried: the flag is already set, so the call
        // returns null again.
        if (timeSpentCapturingAnalyticsStackTraceAggregator == null) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentCapturingAnalyticsStackTraceAggregator;
    }

    public IMetricAggregator getTimeSpentEvaluatingAnalyticsMethodsAggregator() {
        if (timeSpentEvaluatingAnalyticsMethodsAggregator == null) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentEvaluatingAnalyticsMethodsAggregator;
    }

    public IMetricAggregator getTimeSpentCollectingAnalyticsAutoDataAggregator() {
        if (timeSpentCollectingAnalyticsAutoDataAggregator == null) {
            initAnalyticsAutoDataAggregators();
        }
        return timeSpentCollectingAnalyticsAutoDataAggregator;
    }

}
