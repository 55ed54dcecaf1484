/*
 * Keeps the timeslice's count, min and max and feeds every value to one Estimator per percentile,
 * all under the instance lock. getPercentile rounds that estimator's middle marker to a long.
 * reinit replaces the estimators so each timeslice starts empty.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.Arrays;

/**
 * P-square percentile estimation (Jain and Chlamtac), extended to several percentiles by keeping
 * one set of five markers per percentile. Memory is constant; until five values are seen the
 * percentile is computed exactly from them.
 */
public class ExtendedPSquareAlgorithm extends APercentileAlgorithm {

    private Estimator[] estimators;

    public ExtendedPSquareAlgorithm(double[] percentiles, ILogger loggerForPercentileDebug) {
        super(percentiles, loggerForPercentileDebug);
        init();
    }

    private void init() {
        estimators = new Estimator[percentiles.length];
        for (int i = 0; i < percentiles.length; i++) {
            estimators[i] = new Estimator(percentiles[i]);
        }
        count = 0;
        _min = 0L;
        _max = 0L;
    }

    @Override
    protected synchronized void _report(long value) {
        count++;
        if (count == 1) {
            _min = value;
            _max = value;
        } else {
            _min = Math.min(_min, value);
            _max = Math.max(_max, value);
        }
        for (Estimator e : estimators) {
            e.add(value);
        }
    }

    @Override
    protected synchronized void reinit(double[] percentiles) {
        this.percentiles = percentiles.clone();
        init();
    }

    @Override
    protected synchronized long getPercentile(double percentile) {
        for (int i = 0; i < percentiles.length; i++) {
            if (percentiles[i] == percentile) {
                return Math.round(estimators[i].estimate());
            }
        }
        // A percentile not in the list falls back to the first estimator, or to 0 when there is
        // none.
        Estimator e = estimators.length == 0 ? null : estimators[0];
        return e == null ? 0L : Math.round(e.estimate());
    }

    /**
     * Five markers for one percentile p: heights q, actual positions n, desired positions d and
     * their increments dn.
     */
    static final class Estimator {
        private final double p;
        private final double[] q = new double[5];
        private final double[] n = new double[5];
        private final double[] d = new double[5];
        private final double[] dn = new double[5];
        private int seen;

        Estimator(double p) {
            this.p = p;
            // For each added value, marker i's desired position grows by dn[i]. For example, p =
            // 0.9 gives increments 0, 0.45, 0.9, 0.95 and 1.
            dn[0] = 0;
            dn[1] = p / 2;
            dn[2] = p;
            dn[3] = (1 + p) / 2;
            dn[4] = 1;
        }

        void add(double x) {
            if (seen < 5) {
                // The first five values are only stored. Once there are five they are sorted into
                // marker heights at positions 1..5, with desired positions 1, 1+2p, 1+4p, 3+2p and
                // 5.
                q[seen++] = x;
                if (seen == 5) {
                    Arrays.sort(q);
                    for (int i = 0; i < 5; i++) {
                        n[i] = i + 1;
                    }
                    d[0] = 1;
                    d[1] = 1 + 2 * p;
                    d[2] = 1 + 4 * p;
                    d[3] = 3 + 2 * p;
                    d[4] = 5;
                }
                return;
            }
            int k;
            // k is the cell holding x; a new minimum or maximum replaces the outer marker's
            // height, so q[0] and q[4] stay the exact extremes.
            if (x < q[0]) {
                q[0] = x;
                k = 0;
            } else if (x >= q[4]) {
                q[4] = x;
                k = 3;
            } else {
                k = 0;
                while (k < 3 && x >= q[k + 1]) {
                    k++;
                }
            }
            // Markers above the cell move up one position.
            for (int i = k + 1; i < 5; i++) {
                n[i]++;
            }
            for (int i = 0; i < 5; i++) {
                d[i] += dn[i];
            }
            seen++;
            for (int i = 1; i <= 3; i++) {
                double delta = d[i] - n[i];
                // A middle marker moves one step toward its desired position only when it is off
                // by at least one and its neighbour in that direction is more than one position
                // away, which keeps positions distinct.
                if ((delta >= 1 && n[i + 1] - n[i] > 1) || (delta <= -1 && n[i - 1] - n[i] < -1)) {
                    int s = delta >= 0 ? 1 : -1;
                    double candidate = parabolic(i, s);
                    // The parabolic height is kept only when it lies strictly between the
                    // neighbours' heights; otherwise linear interpolation toward neighbour s keeps
                    // the heights ordered.
                    if (q[i - 1] < candidate && candidate < q[i + 1]) {
                        q[i] = candidate;
                    } else {
                        q[i] = linear(i, s);
                    }
                    n[i] += s;
                }
            }
        }

        private double parabolic(int i, int s) {
            return q[i] + s / (n[i + 1] - n[i - 1])
                    * ((n[i] - n[i - 1] + s) * (q[i + 1] - q[i]) / (n[i + 1] - n[i])
                    + (n[i + 1] - n[i] - s) * (q[i] - q[i - 1]) / (n[i] - n[i - 1]));
        }

        private double linear(int i, int s) {
            return q[i] + s * (q[i + s] - q[i]) / (n[i + s] - n[i]);
        }

        double estimate() {
            if (seen == 0) {
                return 0;
            }
            if (seen < 5) {
                double[] sorted = Arrays.copyOf(q, seen);
                Arrays.sort(sorted);
                // Exact nearest-rank percentile of the values held, clamped to the list. For
                // example, p = 0.9 with 3 values gives ceil(2.7)-1 = 2, the largest.
                int index = (int) Math.ceil(p * seen) - 1;
                return sorted[Math.max(0, Math.min(seen - 1, index))];
            }
            return q[2];
        }
    }
}
