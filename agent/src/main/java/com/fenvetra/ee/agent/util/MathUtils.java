package com.fenvetra.ee.agent.util;

/**
 * Small integer math.
 */
public final class MathUtils
{
    private MathUtils()
    {
    }

    /** 2 to the power exponent, for 0 &lt;= exponent &lt;= 62. */
    public static long powBaseTwo(long exponent)
    {
        // An exponent of 63 would shift into the sign bit and give a negative long.
        if (exponent < 0 || exponent > 62)
        {
            throw new IllegalArgumentException("Exponent out of range: " + exponent);
        }
        return 1L << exponent;
    }
}
