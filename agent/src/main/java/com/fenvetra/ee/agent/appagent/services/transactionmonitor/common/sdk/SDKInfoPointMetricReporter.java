/*
 * Builds and feeds the three load metrics of an SDK info point: calls per minute, errors per
 * minute and average response time. createInfoPointAggregators turns a prefix into three metric
 * names, then into identifiers tagged with their counter types, then into aggregators from the
 * factory. reportLoadMetrics later pushes one set of counts into those aggregators, reading their
 * fields directly, so it needs an object built by the first method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.InfoPointPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricCounterUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointAggregators;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;

public class SDKInfoPointMetricReporter {

    private final IMetricReporterFactory aggregatorFactory;

    public SDKInfoPointMetricReporter(IMetricReporterFactory aggregatorFactory) {
        this.aggregatorFactory = aggregatorFactory;
    }

    /**
     * The suffix is joined to the prefix with no separator; for example, prefix "Info
     * Points|Checkout|" gives "Info Points|Checkout|Calls per Minute".
     */
    public InfoPointAggregators createInfoPointAggregators(String metricPrefix) throws MetricOverflowException, MetricReporterTypeMismatchException {
        String cpmMetricName = metricPrefix + "Calls per Minute";
        String epmMetricName = metricPrefix + "Errors per Minute";
        String artMetricName = metricPrefix + "Average Response Time (ms)";

        AgentRawMetricIdentifier cpmId = MetricCounterUtil.generateMetricIdentifier(cpmMetricName, InfoPointPerformanceCounterType.CALLS_PER_MIN);
        AgentRawMetricIdentifier epmId = MetricCounterUtil.generateMetricIdentifier(epmMetricName, InfoPointPerformanceCounterType.ERRORS_PER_MIN);
        AgentRawMetricIdentifier artId = MetricCounterUtil.generateMetricIdentifier(artMetricName, InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME);

        // An overflow or type mismatch thrown in these steps propagates to the caller, so a partly
        // built set is never returned.
        IMetricAggregator cpmMetricHandler = aggregatorFactory.safeGetAggregator(cpmId);
        IMetricAggregator epmMetricHandler = aggregatorFactory.safeGetAggregator(epmId);
        IMetricAggregator artMetricHandler = aggregatorFactory.safeGetAggregator(artId);

        // Arguments go in the order calls, response time, an unset third slot, then errors;
        // reportLoadMetrics reads only callsPerMinute, errorsPerMinute and responseTime.
        return new InfoPointAggregators(cpmMetricHandler, artMetricHandler, null, epmMetricHandler);
    }

    /**
     * Each value goes to its own aggregator unchanged; timeTaken feeds the response time metric,
     * whose name gives it in milliseconds.
     */
    public void reportLoadMetrics(InfoPointAggregators aggregators, long timeTaken, long callCount, long errorCount) {
        aggregators.callsPerMinute.report(callCount);
        aggregators.errorsPerMinute.report(errorCount);
        aggregators.responseTime.report(timeTaken);
    }
}
