/*
 * Stores ints in a backing array that doubles when full; elementsCount marks how many leading
 * slots are live, and the bounds check in get keeps the stale slots past it unreachable.
 */
package com.fenvetra.ee.agent.util.collection.hppc;

import java.util.Arrays;

/**
 * A growable array of primitive ints, in insertion order.
 */
public class IntArrayList
{
    private int[] buffer;
    private int elementsCount;

    public IntArrayList()
    {
        this(8);
    }

    public IntArrayList(int initialCapacity)
    {
        // Keeps at least one slot, so doubling in add always grows the array, even when a capacity
        // of 0 was asked for.
        buffer = new int[Math.max(1, initialCapacity)];
    }

    public void add(int value)
    {
        if (elementsCount == buffer.length)
        {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[elementsCount++] = value;
    }

    public int get(int index)
    {
        if (index < 0 || index >= elementsCount)
        {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + elementsCount);
        }
        return buffer[index];
    }

    public int size()
    {
        return elementsCount;
    }

    public int Size()
    {
        return elementsCount;
    }

    public boolean isEmpty()
    {
        return elementsCount == 0;
    }

    public void clear()
    {
        // Keeps the array and its capacity; only the count resets.
        elementsCount = 0;
    }

    public int[] ToArray()
    {
        return Arrays.copyOf(buffer, elementsCount);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(ToArray());
    }

    /**
     * Same form as {@link #toString()} but at most maxLength characters long; a negative limit
     * means no limit.
     */
    public String toString(int maxLength)
    {
        String full = toString();
        if (maxLength < 0 || full.length() <= maxLength)
        {
            return full;
        }
        // Cuts without regard to the number format: for example, [1, 2, 3] with maxLength 4 gives
        // "[1, ".
        return full.substring(0, maxLength);
    }
}
