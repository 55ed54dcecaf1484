/*
 * Checks that a MetricDataHolder wrapping a GeneralPerformanceDataHolder delivers its exit-call
 * timings in milliseconds. Two calls are reported in nanoseconds and flushMetrics moves them on.
 * The test then reads the millisecond average aggregator that the wrapped holder was built with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SumMetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import org.junit.jupiter.api.Test;

/**
 * An exit call's nanosecond timings reach the millisecond response time metric in milliseconds.
 */
class MetricDataHolderTest {

    @Test
    void nanosecondCallsGiveTheMillisecondMetricItsMinAndMaxInMilliseconds() {
        AverageMetricAggregator millis = new AverageMetricAggregator();
        GeneralPerformanceDataHolder perf = new GeneralPerformanceDataHolder(millis, new SumMetricAggregator(), new SumMetricAggregator());
        perf.setAvgResponseTimeInNanosAggregator(new AverageMetricAggregator());

        MetricDataHolder holder = new MetricDataHolder(perf, true);
        holder.report(2000000L, false);
        holder.report(6000000L, false);
        // The aggregator is read only after this flush; the reported calls are checked only
        // through what it returns.
        holder.flushMetrics();

        RawMetricValue value = millis.aggregate();
        // The calls of 2,000,000 ns and 6,000,000 ns are 2 ms and 6 ms, so their average is 4 ms.
        assertEquals(4, value.getCurrent());
        assertEquals(2, value.getMin());
        assertEquals(6, value.getMax());
    }
}
