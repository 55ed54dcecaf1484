package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/**
 * Array equality (null-safe, element by element with equals).
 */
public final class EqualsUtilHelper
{
    private EqualsUtilHelper()
    {
    }

    public static boolean arrayEquals(Object[] a, Object[] b)
    {
        // Nested arrays are compared by reference, not content.
        return Arrays.equals(a, b);
    }
}
