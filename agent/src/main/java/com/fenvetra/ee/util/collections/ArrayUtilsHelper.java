package com.fenvetra.ee.util.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * The java.util.Arrays calls the agent makes, in one place.
 */
public final class ArrayUtilsHelper
{
    private ArrayUtilsHelper()
    {
    }

    /** Fills [fromIndex, toIndex) with value. */
    public static void arrayFillInt(int[] array, int fromIndex, int toIndex, int value)
    {
        // toIndex is exclusive. fromIndex > toIndex throws IllegalArgumentException, and indexes
        // out of range throw ArrayIndexOutOfBoundsException.
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    public static void arrayFillShort(short[] array, int fromIndex, int toIndex, short value)
    {
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    public static void arrayFillString(String[] array, int fromIndex, int toIndex, String value)
    {
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    public static void arrayFillObject(Object[] array, Object value)
    {
        Arrays.fill(array, value);
    }

    /** A new array of the component type and length (cast it to the array type). */
    public static Object createArray(Class<?> componentType, int length)
    {
        // A primitive component type gives a primitive array: int.class with length 3 gives
        // int[3]. A negative length throws NegativeArraySizeException.
        return Array.newInstance(componentType, length);
    }

    public static void sort(double[] a)
    {
        Arrays.sort(a);
    }

    public static void sort(long[] a)
    {
        Arrays.sort(a);
    }

    public static void sort(int[] a)
    {
        Arrays.sort(a);
    }

    public static void sort(Object[] a)
    {
        // Elements must be mutually Comparable, otherwise ClassCastException is thrown.
        Arrays.sort(a);
    }

    /** The elements' toString, one per line. */
    public static String arrayOfCustomObjectsToString(Object[] array)
    {
        if (array == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : array)
        {
            // Every element, the last included, is followed by a newline. An empty array gives "".
            sb.append(o).append('\n');
        }
        return sb.toString();
    }

    public static String arrayOfCustomObjectsToString(long[] array)
    {
        // Gives one bracketed line such as "[1, 2]". Null gives "null".
        return Arrays.toString(array);
    }
}
