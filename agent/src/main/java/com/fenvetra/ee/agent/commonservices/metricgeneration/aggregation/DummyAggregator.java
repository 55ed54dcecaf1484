/*
 * Gives one shared aggregator whose report methods all discard their input, whose aggregate always
 * yields a zero value and which never reports a change, so it can stand wherever an
 * IMetricAggregator is expected.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

/**
 * Takes values and drops them: handed out where a metric cannot be tracked (limit reached,
 * reporting off), so callers need no null checks.
 */
public final class DummyAggregator implements IMetricAggregator {

    /**
     * One instance serves every caller, since the class keeps no state at all.
     */
    private static final DummyAggregator INSTANCE = new DummyAggregator();

    private DummyAggregator() {
    }

    public static DummyAggregator getInstance() {
        return INSTANCE;
    }

    @Override
    public void report(long value) {
    }

    @Override
    public void report(long value, long count, long min, long max) {
    }

    @Override
    public void report(long value, boolean backgroundOK) {
    }

    @Override
    public void reportBypassBackgroundProcessing(long value) {
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.SUM;
    }

    @Override
    public RawMetricValue aggregate() {
        // A fresh value on each call with all five fields 0, whatever was reported before.
        return new RawMetricValue(0, 0, 0, 0, 0);
    }

    @Override
    public long getLastAggregatedValue() {
        return 0;
    }

    @Override
    public void resetLastAggregateValue() {
    }

    @Override
    public boolean isChanged() {
        // Always false, as no report ever changes anything here.
        return false;
    }

    @Override
    public void setMetricListener(IMetricListener listener) {
    }

    @Override
    public void flushMetricsForCurrentThread() {
    }
}
