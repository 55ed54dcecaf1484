package com.fenvetra.ee.util.boot.math;

import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tells whether an object's size keeps growing (a possible leak). Sizes are added with their time;
 * the first excludedSamples of them are ignored (start-up growth), and the last MAX_SAMPLES are
 * kept. The growth factor is the least-squares slope of size over time, in size units per minute,
 * rounded; 0 until MIN_SAMPLES sizes are kept.
 */
public class GrowthFactorCalculator
{
    public static final int MAX_SAMPLES = 60;
    public static final int MIN_SAMPLES = 3;

    private final String objectName;
    private final int excludedSamples;
    private final ILogger logger;
    private final Deque<long[]> samples = new ArrayDeque<long[]>();
    private int seen;

    public GrowthFactorCalculator(String objectName, int excludedSamples, ILogger logger)
    {
        this.objectName = objectName;
        // A negative count acts as 0, so nothing is skipped.
        this.excludedSamples = Math.max(0, excludedSamples);
        this.logger = logger;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public synchronized void addData(long timeMillis, long size)
    {
        seen++;
        // seen counts every call. With 2 excluded, the third add is the first one kept.
        if (seen <= excludedSamples)
        {
            return;
        }
        samples.addLast(new long[]{timeMillis, size});
        // The oldest sample is dropped once 61 are held, so the window is always the latest 60.
        while (samples.size() > MAX_SAMPLES)
        {
            samples.removeFirst();
        }
    }

    public synchronized long getGrowthFactor()
    {
        int n = samples.size();
        if (n < MIN_SAMPLES)
        {
            return 0;
        }
        // Times are taken relative to the oldest sample, which keeps x small and the sums precise.
        long t0 = samples.peekFirst()[0];
        double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
        for (long[] s : samples)
        {
            // x is in minutes: a sample 90,000 ms after the first has x = 1.5.
            double x = (s[0] - t0) / 60000.0;
            double y = s[1];
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumXY += x * y;
        }
        double denominator = n * sumXX - sumX * sumX;
        // Zero when all kept samples share one timestamp, since no slope exists then.
        if (denominator == 0)
        {
            return 0;
        }
        double slope = (n * sumXY - sumX * sumY) / denominator;
        // Sizes 100, 110 and 120 taken one minute apart give a slope of 10 and a factor of 10.
        long factor = Math.round(slope);
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug("Growth factor of " + objectName + " over " + n + " samples: " + factor);
        }
        return factor;
    }
}
