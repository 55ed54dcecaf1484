/*
 * Accumulates sum, count, min and max under the instance lock until aggregate returns them and
 * zeroes them for the next timeslice.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Sums the values of a timeslice (e.g. calls per minute); count is the number of reports.
 */
public class SumMetricAggregator extends AMetricAggregator {

    private long sum;
    private long count;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private volatile long lastAggregatedValue;

    @Override
    protected synchronized void _report(long value) {
        sum += value;
        count++;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        // Every report marks a change, even a value of 0.
        setAsChanged();
    }

    @Override
    public synchronized RawMetricValue aggregate() {
        // An empty timeslice yields all zeros rather than the Long.MAX_VALUE/MIN_VALUE sentinels.
        // For example, reports 3 and 5 give value 8, count 2, min 3 and max 5.
        RawMetricValue result = count == 0 ? new RawMetricValue(0, 0, 0, 0, 0) : new RawMetricValue(sum, count, min, max, sum);
        // Taken before the reset, so it holds this timeslice's sum (0 when empty).
        lastAggregatedValue = sum;
        sum = 0;
        count = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        setAsUnchanged();
        return result;
    }

    @Override
    public long getLastAggregatedValue() {
        return lastAggregatedValue;
    }

    @Override
    public void resetLastAggregateValue() {
        lastAggregatedValue = 0;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.SUM;
    }
}
