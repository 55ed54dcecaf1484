/*
 * Static helpers that turn arrays and lists into text, test arrays and collections for emptiness,
 * hash arrays by content, and turn arrays or Long collections into lists or long arrays; no state
 * is shared, so each method stands alone.
 */
package com.fenvetra.ee.util.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Array helpers.
 */
public final class ArrayUtils
{
    private ArrayUtils()
    {
    }

    /**
     * Arrays (of objects or primitives, nested ones too) as "[a, b]", anything else as
     * String.valueOf.
     */
    public static String arrayFriendlyToString(Object o)
    {
        if (o == null)
        {
            return "null";
        }
        // Object arrays go to deepToString, so nested arrays print by content, e.g. {1, {2, 3}}
        // gives "[1, [2, 3]]".
        if (o instanceof Object[])
        {
            return Arrays.deepToString((Object[]) o);
        }
        // Only primitive arrays get here; reflection boxes each element, so an int[] {1, 2} gives
        // "[1, 2]".
        if (o.getClass().isArray())
        {
            StringBuilder sb = new StringBuilder("[");
            int n = Array.getLength(o);
            for (int i = 0; i < n; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(Array.get(o, i));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(o);
    }

    public static int getHashCode(Object[] array)
    {
        return Arrays.hashCode(array);
    }

    public static boolean isEmpty(Object[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> c)
    {
        return c == null || c.isEmpty();
    }

    /**
     * The list's elements as text, cut to maxLength characters (with "..." appended when cut).
     */
    public static String objectArrayListToString(ArrayList<?> list, int maxLength)
    {
        String s = String.valueOf(list);
        // A negative maxLength turns cutting off; the list [a, b] is "[a, b]" (6 chars), and
        // maxLength 3 gives "[a,...".
        if (maxLength >= 0 && s.length() > maxLength)
        {
            return s.substring(0, maxLength) + "...";
        }
        return s;
    }

    /**
     * The array as a list; null gives an empty list.
     */
    public static <T> List<T> safeArrayList(T[] array)
    {
        if (array == null)
        {
            return Collections.emptyList();
        }
        // Copying into a new ArrayList makes the result growable and unlinked from the array,
        // unlike Arrays.asList alone.
        return new ArrayList<T>(Arrays.asList(array));
    }

    public static long[] setToPrimitiveArray(Collection<Long> values)
    {
        // values must not be null, since its size is read first.
        long[] out = new long[values.size()];
        int i = 0;
        for (Long l : values)
        {
            // A null element becomes 0.
            out[i++] = l == null ? 0L : l.longValue();
        }
        return out;
    }
}
