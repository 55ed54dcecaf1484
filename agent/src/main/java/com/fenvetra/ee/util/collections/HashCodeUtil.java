/*
 * Combines field values into one hash with the 31-multiplier fold of Arrays.hashCode, but hashes
 * any array field by its contents rather than its identity. The two-, three- and four-argument
 * variants only forward to the varargs method.
 */
package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/**
 * Hash codes from field values in the manner of Arrays.hashCode (31 * h + field), null counting
 * as 0 and arrays hashed by content.
 */
public final class HashCodeUtil
{
    private HashCodeUtil()
    {
    }

    public static int calculateHashCode(Object... fields)
    {
        // Only a null array itself, e.g. calculateHashCode((Object[]) null), gives 0.
        if (fields == null)
        {
            return 0;
        }
        // Starts at 1 and folds: fields "a" (hash 97) and null give (31 * 1 + 97) * 31 + 0 = 3968.
        int h = 1;
        for (Object f : fields)
        {
            h = 31 * h + hash(f);
        }
        return h;
    }

    public static int calculateHashCodeForArray(Object[] array)
    {
        return Arrays.deepHashCode(array);
    }

    public static int calculateHashCode2(Object a, Object b)
    {
        return calculateHashCode(a, b);
    }

    public static int calculateHashCode3(Object a, Object b, Object c)
    {
        return calculateHashCode(a, b, c);
    }

    public static int calculateHashCode4(Object a, Object b, Object c, Object d)
    {
        return calculateHashCode(a, b, c, d);
    }

    private static int hash(Object o)
    {
        if (o == null)
        {
            return 0;
        }
        // Object arrays hash deeply, so nested arrays count by content too.
        if (o instanceof Object[])
        {
            return Arrays.deepHashCode((Object[]) o);
        }
        // Each primitive array type needs its own Arrays.hashCode overload; otherwise it would
        // reach o.hashCode and hash by identity.
        if (o instanceof int[]) return Arrays.hashCode((int[]) o);
        if (o instanceof long[]) return Arrays.hashCode((long[]) o);
        if (o instanceof byte[]) return Arrays.hashCode((byte[]) o);
        if (o instanceof char[]) return Arrays.hashCode((char[]) o);
        if (o instanceof boolean[]) return Arrays.hashCode((boolean[]) o);
        if (o instanceof short[]) return Arrays.hashCode((short[]) o);
        if (o instanceof float[]) return Arrays.hashCode((float[]) o);
        if (o instanceof double[]) return Arrays.hashCode((double[]) o);
        return o.hashCode();
    }
}
