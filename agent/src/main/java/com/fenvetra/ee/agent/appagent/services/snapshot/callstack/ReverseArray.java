package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.collections.CollectionHelper;

/** A class that reverses the child/parent relationship between stack trace elements, allowing you to access
 * an array such that the zeroth element in the array corresponds to the n-1st element from a Java call stack.
 *
 */
public final class ReverseArray<T>
{
    private final T[] array;
    private final int size;

    /**
     * Wraps the given array without copying, so later changes to it show through.
     */
    public ReverseArray(T[] arr)
    {
        array = arr;
        size = arr.length;
    }

    /**
     * Index 0 returns the last element, e.g. with size 4, index 1 reads array[2]; valid range is 0
     * to size-1.
     */
    public T _get(int index)
    {
        return array[size-1-index];
    }

    public int _size()
    {
        return size;
    }

    @Override
    public String toString()
    {
        return "ReverseArray:" + CollectionHelper.arrayToString(array);
    }
}
