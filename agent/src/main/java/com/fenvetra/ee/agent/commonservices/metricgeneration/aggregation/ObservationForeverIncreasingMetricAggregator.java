package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;

/**
 * For a counter that only grows (e.g. total GC count): the value sent is the growth since the
 * previous timeslice; nothing is sent as growth for the first observation, and a counter that went
 * back (restart) counts from its new value.
 */
public class ObservationForeverIncreasingMetricAggregator extends ObservationMetricAggregator {

    private long previous = -1;

    @Override
    protected long valueToSend() {
        long delta;
        // previous starts at -1, so the first observation sends 0 and only becomes the baseline.
        if (previous < 0) {
            delta = 0;
        } else if (current >= previous) {
            delta = current - previous;
        } else {
            delta = current;
        }
        previous = current;
        return delta;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
    }
}
