package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles;

import java.util.Comparator;

/**
 * Orders value ranges {low, high, count} by their upper bound, then their lower bound, so a
 * running count over the sorted ranges walks the values from small to large.
 */
public class RangeComparator implements Comparator<long[]> {

    @Override
    public int compare(long[] a, long[] b) {
        int byHigh = Long.compare(a[1], b[1]);
        if (byHigh != 0) {
            return byHigh;
        }
        // Ranges that share an upper bound fall back to their lower bound, so the order is fixed
        // over both bounds.
        return Long.compare(a[0], b[0]);
    }
}
