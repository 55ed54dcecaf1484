package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;

/**
 * An average that also keeps, per minute, the count and the sums of values and squares over a
 * moving window (default 30 minutes), to give a moving average and standard deviation (used for
 * slow and stalled request thresholds).
 */
public class AdvancedAverageMetricAggregator extends AverageMetricAggregator {

    public static final int DEFAULT_MOVING_AVERAGE_MINUTES = 30;

    private long[] minuteCounts = new long[DEFAULT_MOVING_AVERAGE_MINUTES];
    private double[] minuteSums = new double[DEFAULT_MOVING_AVERAGE_MINUTES];
    private double[] minuteSquareSums = new double[DEFAULT_MOVING_AVERAGE_MINUTES];
    private int position;
    private int minutesWithData;

    private double currentSquareSum;

    @Override
    protected synchronized void _report(long value) {
        // super._report goes through add() and not through report(), so squares are never added
        // twice.
        super._report(value);
        // The cast comes before the multiplication so that value * value is done in double and
        // cannot overflow a long.
        currentSquareSum += (double) value * value;
    }

    @Override
    public synchronized void report(long value, long count, long min, long max) {
        super.report(value, count, min, max);
        // Matches the parent, which ignores reports with a count of 0 or less. For example,
        // report(30, 3, ...) adds 3 * 10 * 10 = 300, as if 10 had been reported three times.
        if (count > 0) {
            // the spread inside a combined report is not known: each value counts as the mean
            double mean = (double) value / count;
            currentSquareSum += mean * mean * count;
        }
    }

    @Override
    protected synchronized void onAggregated(long timesliceCount, long timesliceSum) {
        // Runs from aggregate() before the timeslice is cleared, and overwrites the oldest slot of
        // the ring.
        minuteCounts[position] = timesliceCount;
        minuteSums[position] = timesliceSum;
        minuteSquareSums[position] = currentSquareSum;
        currentSquareSum = 0;
        // Wraps around; with 30 slots, the slot after 29 is 0.
        position = (position + 1) % minuteCounts.length;
        if (minutesWithData < minuteCounts.length) {
            minutesWithData++;
        }
    }

    /**
     * Changes the window; the minutes kept so far are dropped.
     */
    public synchronized void setMovingAverageDuration(int minutes) {
        // Zero or negative sizes give one slot.
        int size = Math.max(1, minutes);
        if (size == minuteCounts.length) {
            return;
        }
        minuteCounts = new long[size];
        minuteSums = new double[size];
        minuteSquareSums = new double[size];
        position = 0;
        minutesWithData = 0;
    }

    /**
     * Average of the values over the window; 0 without data.
     */
    public synchronized float getMovingAverage() {
        long n = 0;
        double s = 0;
        for (int i = 0; i < minuteCounts.length; i++) {
            n += minuteCounts[i];
            s += minuteSums[i];
        }
        return n == 0 ? 0f : (float) (s / n);
    }

    /**
     * Standard deviation of the values over the window; 0 without data.
     */
    public synchronized float getMovingStdDev() {
        long n = 0;
        double s = 0;
        double sq = 0;
        for (int i = 0; i < minuteCounts.length; i++) {
            n += minuteCounts[i];
            s += minuteSums[i];
            sq += minuteSquareSums[i];
        }
        if (n == 0) {
            return 0f;
        }
        double mean = s / n;
        // E[x²] minus the squared mean. For values 2 and 4: 20 / 2 - 3 * 3 = 1, so the deviation
        // is 1. Rounding can push the result slightly below 0, hence the check below.
        double variance = sq / n - mean * mean;
        return variance <= 0 ? 0f : (float) Math.sqrt(variance);
    }

    public synchronized int getMovingAvgDurationMins() {
        return minuteCounts.length;
    }

    /**
     * True once at least one minute with values is in the window.
     */
    public synchronized boolean isMovingAverageReady() {
        // Checks counts rather than minutesWithData, which also counts slots filled by empty
        // timeslices.
        for (long c : minuteCounts) {
            if (c > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * How many minutes of the window hold data.
     */
    public synchronized int hasDataForMins() {
        return minutesWithData;
    }

    @Override
    public MetricAggregatorType getType() {
        return MetricAggregatorType.ADVANCED_AVERAGE;
    }
}
