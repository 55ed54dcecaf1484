/*
 * Checks that GeneralPerformanceDataHolder.reportMetrics turns a nanosecond total, minimum and
 * maximum into millisecond values for the average aggregator given first to its constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AverageMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.SumMetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import org.junit.jupiter.api.Test;

/**
 * Calls timed in nanoseconds reach the millisecond response time metric in milliseconds.
 */
class GeneralPerformanceDataHolderTest {

    @Test
    void nanosecondMinAndMaxReachTheMillisecondAverageInMilliseconds() {
        AverageMetricAggregator millis = new AverageMetricAggregator();
        GeneralPerformanceDataHolder holder =
                new GeneralPerformanceDataHolder(millis, new SumMetricAggregator(), new SumMetricAggregator());
        // With a nanosecond aggregator set as well, the timings passed below are read as
        // nanoseconds.
        holder.setAvgResponseTimeInNanosAggregator(new AverageMetricAggregator());

        // two calls of 2 ms and 6 ms
        holder.reportMetrics(true, 8_000_000L, 2, 0, true, 2_000_000L, 6_000_000L);

        RawMetricValue value = millis.aggregate();
        // Worked through: 8,000,000 ns over 2 calls is 4,000,000 ns, or 4 ms; the minimum of
        // 2,000,000 ns gives 2 ms and the maximum of 6,000,000 ns gives 6 ms.
        assertEquals(4, value.getCurrent());
        assertEquals(2, value.getMin());
        assertEquals(6, value.getMax());
    }
}
