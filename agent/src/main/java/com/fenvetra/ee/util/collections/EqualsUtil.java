package com.fenvetra.ee.util.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Null-safe comparisons for equals methods: two nulls are equal, a null and a non-null are not.
 */
public final class EqualsUtil
{
    private EqualsUtil()
    {
    }

    public static boolean safeCompareObjects(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean safeCompareStrings(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /** Identity comparison. */
    public static boolean safeCompareRefs(Object a, Object b)
    {
        // True only for the very same object, or for two nulls.
        return a == b;
    }

    public static boolean safeCompareArrays(Object[] a, Object[] b)
    {
        // Two null arrays are equal. Nested arrays are compared by reference, unlike
        // compareObjectFields.
        return Arrays.equals(a, b);
    }

    /**
     * Same size and equal elements in iteration order.
     */
    public static boolean safeCompareCollections(Collection<?> a, Collection<?> b)
    {
        if (a == b)
        {
            return true;
        }
        // Different sizes end the comparison without iterating.
        if (a == null || b == null || a.size() != b.size())
        {
            return false;
        }
        Iterator<?> ia = a.iterator();
        Iterator<?> ib = b.iterator();
        // Order counts: [1, 2] and [2, 1] are unequal.
        while (ia.hasNext() && ib.hasNext())
        {
            if (!safeCompareObjects(ia.next(), ib.next()))
            {
                return false;
            }
        }
        return !ia.hasNext() && !ib.hasNext();
    }

    /**
     * Same keys (compared exactly) with values equal ignoring case.
     */
    public static boolean safeCompareStringMapEqualsValueIgnoreCase(Map<String, String> a, Map<String, String> b)
    {
        if (a == b)
        {
            return true;
        }
        if (a == null || b == null || a.size() != b.size())
        {
            return false;
        }
        for (Map.Entry<String, String> e : a.entrySet())
        {
            // containsKey rather than get, so a key mapped to null in a does not match a key
            // missing from b.
            if (!b.containsKey(e.getKey()))
            {
                return false;
            }
            String v1 = e.getValue();
            String v2 = b.get(e.getKey());
            // For example, "Yes" and "yes" are equal. A null value equals only null.
            if (v1 == null ? v2 != null : !v1.equalsIgnoreCase(v2))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when both are null; false when only one is (so the caller can stop); otherwise false
     * too, so the caller goes on comparing fields.
     */
    public static boolean checkBothNull(Object a, Object b)
    {
        return a == null && b == null;
    }

    /**
     * Whether both are non-null objects of exactly the same class (or the same object).
     */
    public static boolean compareObjectTypes(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }
        // getClass rather than instanceof, so a subclass object never matches its parent's.
        return a != null && b != null && a.getClass() == b.getClass();
    }

    /**
     * Field values compared pairwise, arrays element by element.
     */
    public static boolean compareObjectFields(Object[] fieldsA, Object[] fieldsB)
    {
        // Nested arrays are compared by content. For example, {new int[]{1}} equals {new
        // int[]{1}}.
        return Arrays.deepEquals(fieldsA, fieldsB);
    }
}
