/*
 * Accumulates sum, count, minimum and maximum under the object's lock, from single values and from
 * pre-combined reports alike. aggregate turns them into a RawMetricValue with the rounded average,
 * hands count and sum to onAggregated, then resets everything for the next timeslice.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Averages the values of a timeslice and keeps their count, minimum, maximum and sum.
 */
public class AverageMetricAggregator extends AMetricAggregator {

    protected long sum;
    protected long count;
    /**
     * Extreme start values make the first reported minimum and maximum replace them.
     */
    protected long min = Long.MAX_VALUE;
    protected long max = Long.MIN_VALUE;
    /**
     * Volatile so getLastAggregatedValue can read it without the lock.
     */
    private volatile long lastAggregatedValue;

    @Override
    protected synchronized void _report(long value) {
        add(value, 1, value, value);
    }

    /**
     * Takes values combined elsewhere: their sum, how many, their minimum and maximum.
     */
    @Override
    public synchronized void report(long value, long count, long min, long max) {
        // Reports with a count of zero or below are ignored and do not mark the aggregator
        // changed.
        if (count <= 0) {
            return;
        }
        add(value, count, min, max);
    }

    private void add(long value, long n, long low, long high) {
        sum += value;
        count += n;
        if (low < min) {
            min = low;
        }
        if (high > max) {
            max = high;
        }
        setAsChanged();
    }

    @Override
    public synchronized RawMetricValue aggregate() {
        RawMetricValue result;
        // An empty timeslice yields all zeros, so the start values of min and max never leave this
        // class.
        if (count == 0) {
            result = new RawMetricValue(0, 0, 0, 0, 0);
            lastAggregatedValue = 0;
        } else {
            // Example: sum 10 over count 4 is 2.5, which rounds to 3.
            long average = Math.round((double) sum / count);
            result = new RawMetricValue(average, count, min, max, sum);
            lastAggregatedValue = average;
        }
        // Called before the reset so a subclass sees this timeslice's totals.
        onAggregated(count, sum);
        sum = 0;
        count = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        setAsUnchanged();
        return result;
    }

    /**
     * Called with the timeslice's count and sum before they are cleared.
     */
    protected void onAggregated(long timesliceCount, long timesliceSum) {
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
        return MetricAggregatorType.AVERAGE;
    }
}
