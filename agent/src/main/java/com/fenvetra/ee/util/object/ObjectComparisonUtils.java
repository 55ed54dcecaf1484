package com.fenvetra.ee.util.object;

/**
 * Null-safe equality.
 */
public final class ObjectComparisonUtils
{
    private ObjectComparisonUtils()
    {
    }

    /** Both null, or a.equals(b). */
    public static boolean compareEquals(Object a, Object b)
    {
        // A null a never calls equals; otherwise a's own equals decides.
        return a == null ? b == null : a.equals(b);
    }
}
