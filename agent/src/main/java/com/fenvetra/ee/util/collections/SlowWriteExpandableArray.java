package com.fenvetra.ee.util.collections;

import java.util.Arrays;

/**
 * An array indexed by small ints that is read without locking and written rarely: each write
 * copies the array (growing it to fit the index) and publishes the copy.
 */
public class SlowWriteExpandableArray<T>
{
    private volatile Object[] values = new Object[16];

    /** The element at the index, or null when none was put there. */
    @SuppressWarnings("unchecked")
    public T get(int index)
    {
        // Reads the field once so the bounds check and the read use the same array.
        Object[] v = values;
        // A negative or too-large index gives null instead of throwing.
        return index >= 0 && index < v.length ? (T) v[index] : null;
    }

    public synchronized void put(int index, T value)
    {
        if (index < 0)
        {
            throw new IndexOutOfBoundsException("Negative index " + index);
        }
        Object[] v = values;
        // Grows to the power of two above the index and never shrinks. Index 20 gives 16 << 1 =
        // 32; index 15 gives 16.
        Object[] copy = Arrays.copyOf(v, Math.max(v.length, Integer.highestOneBit(index) << 1));
        copy[index] = value;
        values = copy;
    }

    /** The capacity: every index below it can be read. */
    public int size()
    {
        return values.length;
    }
}
