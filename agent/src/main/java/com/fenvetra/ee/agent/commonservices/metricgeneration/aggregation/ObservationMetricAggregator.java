/*
 * Keeps the latest reported value across timeslices, plus a count, min and max that cover only the
 * current timeslice. _report and aggregate both lock the instance. Subclasses change what is sent
 * by overriding valueToSend, which aggregate calls once per timeslice.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * A gauge: the timeslice's value is the last value reported; min and max are the extremes seen in
 * the timeslice. Without a report the previous value is kept.
 */
public class ObservationMetricAggregator extends AMetricAggregator {

    protected long current;
    protected long count;
    protected long min = Long.MAX_VALUE;
    protected long max = Long.MIN_VALUE;
    private boolean hasValue;
    /**
     * Volatile so getLastAggregatedValue can read it without taking the lock.
     */
    private volatile long lastAggregatedValue;

    @Override
    protected synchronized void _report(long value) {
        // Repeating the same value does not mark the aggregator changed; the first value always
        // does, even when it is 0.
        if (!hasValue || value != current) {
            setAsChanged();
        }
        current = value;
        hasValue = true;
        count++;
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
    }

    @Override
    public synchronized RawMetricValue aggregate() {
        long value = valueToSend();
        // With no report in this timeslice the carried value still counts once. For example,
        // current 7 and no reports gives count 1, min 7 and max 7; before any value at all, count
        // is 0.
        long n = count == 0 ? (hasValue ? 1 : 0) : count;
        long low = count == 0 ? value : min;
        long high = count == 0 ? value : max;
        RawMetricValue result = new RawMetricValue(value, n, low, high, value);
        lastAggregatedValue = value;
        count = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
        setAsUnchanged();
        return result;
    }

    /**
     * The value reported for the timeslice.
     */
    protected long valueToSend() {
        return current;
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
        return MetricAggregatorType.OBSERVATION;
    }
}
