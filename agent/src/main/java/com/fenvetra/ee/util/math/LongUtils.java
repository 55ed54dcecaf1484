package com.fenvetra.ee.util.math;

/**
 * Bit helpers on longs (as in java.lang.Long).
 */
public final class LongUtils
{
    private LongUtils()
    {
    }

    /**
     * highestOneBit(0) is 0, and numberOfLeadingZeros(0) is 64.
     */
    public static long highestOneBit(long value)
    {
        return Long.highestOneBit(value);
    }

    public static int numberOfLeadingZeros(long value)
    {
        return Long.numberOfLeadingZeros(value);
    }
}
