/*
 * Holds three metric aggregators for snapshot segment trimming (a trimmed-segment count, a
 * total-segment count and a time in microseconds) and forwards reported values to them. The
 * constructor creates all three through the metric handler's reporter factory. After that, the
 * report methods can be called in any order. Each report method skips an aggregator that was never
 * created but still writes its trace log line. The call-graph consolidator calls
 * reportTrimmingTime once per processAll, passing its summed nanoseconds.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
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
import javax.inject.Singleton;

@Singleton
public class SnapshotMetricHolder {

    private static final String RSD_TRIM_COUNT = "RSD Trim Count";
    private static final String RSD_TOTAL_COUNT = "RSD Total Count";
    private static final String RSD_TRIM_MICROS = "RSD Trim Microseconds";

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotMetricHolder");

    private final IMetricHandler metricHandler;

    /**
     * These fields stay null if the constructor fails to create them, which is why both report
     * methods check them before reporting.
     */
    private IMetricAggregator timeMetricAggregator;
    private IMetricAggregator trimCountMetricAggregator;
    private IMetricAggregator totalCountMetricAggregator;

    @Inject
    public SnapshotMetricHolder(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
        // Any exception here is logged and swallowed, so the holder is still built. Aggregators
        // are created in the order trim count, total count, time, so a failure on the second
        // leaves only the trim count aggregator set.
        try {
            CategoryNav metricPrefix = new CategoryNav("Agent");
            metricPrefix.addMetricLink("Agent Channels");

            IMetricReporterFactory reporterFactory = metricHandler.getAggregatorFactory();

            trimCountMetricAggregator = createMetricAggregator(RSD_TRIM_COUNT, metricPrefix, reporterFactory);
            totalCountMetricAggregator = createMetricAggregator(RSD_TOTAL_COUNT, metricPrefix, reporterFactory);
            timeMetricAggregator = createMetricAggregator(RSD_TRIM_MICROS, metricPrefix, reporterFactory);

            logger.info("Created metric aggregators");
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregators", e);
        }
    }

    private IMetricAggregator createMetricAggregator(String metricName,
                                                     CategoryNav metricPrefix,
                                                     IMetricReporterFactory reporterFactory) throws Exception {
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, metricName);
        // All three metrics share the same settings (AVERAGE aggregation and time rollup,
        // INDIVIDUAL cluster rollup, RATE_COUNTER hole handling), so only the counter name differs
        // between them.
        AgentRawMetricIdentifier metricIdentifier =
                new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                        MetricAggregatorType.AVERAGE,
                        MetricTimeRollupType.AVERAGE,
                        MetricClusterRollupType.INDIVIDUAL,
                        MetricHoleHandlingType.RATE_COUNTER);
        return reporterFactory.safeGetAggregator(metricIdentifier);
    }

    /**
     * Both counts are reported exactly as given; nothing checks that nTrimmed is no larger than
     * nTotal.
     */
    public void reportTrimmingStats(int nTrimmed, int nTotal) {
        if (trimCountMetricAggregator != null) {
            trimCountMetricAggregator.report(nTrimmed);
        }
        if (totalCountMetricAggregator != null) {
            totalCountMetricAggregator.report(nTotal);
        }
        logger.traceParams("Reporting having trimmed {} segments out of {}", new Object[]{nTrimmed, nTotal});
    }

    public void reportTrimmingTime(int timeNanos) {
        // Integer division truncates, e.g. 2,500,999 ns becomes 2500 µs and anything under 1000 ns
        // reports 0. Because the argument is an int, the nanosecond total must already fit in int
        // range, about 2.1 seconds.
        int microseconds = timeNanos / 1000;
        if (timeMetricAggregator != null) {
            timeMetricAggregator.report(microseconds);
        }
        logger.traceParams("Reporting having spent {} microseconds on segment trimming", new Object[]{microseconds});
    }
}
