/*
 * Shares one estimator among several per-percentile aggregators. A value reported to any of them
 * goes first to that aggregator's listener, then to _report. Each aggregator's aggregate reads the
 * estimate for its own percentile under the algorithm's lock. Flags record which percentiles have
 * been read, and when the last one is read the subclass's reinit clears the data for the next
 * timeslice.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Base of the percentile estimators: takes the values of a timeslice and gives, per requested
 * percentile (fractions such as 0.95), an aggregator whose timeslice value is the estimate. Once
 * every percentile's aggregator has been read for a timeslice, the estimator starts over.
 */
public abstract class APercentileAlgorithm {

    protected double[] percentiles;
    protected final ILogger logger;
    protected long count;
    protected long _min;
    protected long _max;

    /**
     * These three arrays share the index of percentiles and are sized from it once, in the
     * constructor.
     */
    private final IMetricAggregator[] individualAggregators;
    private final boolean[] aggregatedThisRound;
    private final long[] lastValues;

    protected APercentileAlgorithm(double[] percentiles, ILogger loggerForPercentileDebug) {
        // Cloned so a caller changing its array later does not shift the percentiles; null gives
        // an estimator with no percentile aggregators.
        this.percentiles = percentiles == null ? new double[0] : percentiles.clone();
        this.logger = loggerForPercentileDebug;
        this.individualAggregators = new IMetricAggregator[this.percentiles.length];
        this.aggregatedThisRound = new boolean[this.percentiles.length];
        this.lastValues = new long[this.percentiles.length];
        for (int i = 0; i < this.percentiles.length; i++) {
            individualAggregators[i] = new IndividualPercentileAggregator(i);
        }
    }

    protected abstract void _report(long value);

    /**
     * Starts a new timeslice (all data dropped).
     */
    protected abstract void reinit(double[] percentiles);

    /**
     * Estimate of the percentile (a fraction) of the values reported so far; 0 without values.
     */
    protected abstract long getPercentile(double percentile);

    /**
     * Takes no lock itself; any locking is up to _report.
     */
    public void report(long value) {
        _report(value);
    }

    /**
     * No range check: an index outside 0..percentiles.length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public IMetricAggregator getIndividualPercentileAggregator(int index) {
        return individualAggregators[index];
    }

    public double[] getPercentiles() {
        return percentiles.clone();
    }

    public synchronized long getCount() {
        return count;
    }

    private synchronized RawMetricValue aggregatePercentile(int index) {
        long n = count;
        // With no values the estimator is not asked, and value, min and max are all 0.
        long value = n == 0 ? 0L : getPercentile(percentiles[index]);
        RawMetricValue result = new RawMetricValue(value, n, n == 0 ? 0L : _min, n == 0 ? 0L : _max, value);
        aggregatedThisRound[index] = true;
        lastValues[index] = value;
        // Reading one percentile twice before the others are read does not start a new timeslice.
        // For example, with 0.5 and 0.95 the data are dropped only after both have been
        // aggregated.
        boolean all = true;
        for (boolean done : aggregatedThisRound) {
            all &= done;
        }
        if (all) {
            for (int i = 0; i < aggregatedThisRound.length; i++) {
                aggregatedThisRound[i] = false;
            }
            // Runs while holding this instance's lock, the same one a synchronized _report in a
            // subclass takes.
            reinit(percentiles);
        }
        return result;
    }

    /**
     * The aggregator of one percentile; values reported to it go to the estimator.
     */
    private final class IndividualPercentileAggregator implements IMetricAggregator {

        private final int index;
        private volatile long lastAggregatedValue;
        private volatile IMetricListener listener;

        IndividualPercentileAggregator(int index) {
            this.index = index;
        }

        @Override
        public void report(long value) {
            IMetricListener l = listener;
            if (l != null) {
                l.report(value);
            }
            // Every report through any of the per-percentile aggregators reaches the one shared
            // estimator, so a value reported through two of them counts twice.
            APercentileAlgorithm.this.report(value);
        }

        @Override
        public void report(long value, long count, long min, long max) {
            // Pre-aggregated values cannot feed an estimate, so this form is refused.
            throw new UnsupportedOperationException("A percentile needs the single values; use report(long)");
        }

        @Override
        public void report(long value, boolean backgroundOK) {
            report(value);
        }

        @Override
        public void reportBypassBackgroundProcessing(long value) {
            report(value);
        }

        @Override
        public MetricAggregatorType getType() {
            return MetricAggregatorType.PERCENTILE;
        }

        @Override
        public RawMetricValue aggregate() {
            RawMetricValue value = aggregatePercentile(index);
            // Read under the lock after aggregatePercentile, from the value stored for this index.
            lastAggregatedValue = lastValue(index);
            return value;
        }

        @Override
        public long getLastAggregatedValue() {
            return lastAggregatedValue;
        }

        @Override
        public void resetLastAggregateValue() {
            lastAggregatedValue = 0L;
        }

        @Override
        public boolean isChanged() {
            return true;
        }

        @Override
        public void setMetricListener(IMetricListener listener) {
            this.listener = listener;
        }

        @Override
        public void flushMetricsForCurrentThread() {
            // values go straight to the estimator, nothing is held per thread
        }

        @Override
        public String toString() {
            return "PercentileAggregator[" + percentiles[index] + "]";
        }
    }

    private synchronized long lastValue(int index) {
        return lastValues[index];
    }
}
