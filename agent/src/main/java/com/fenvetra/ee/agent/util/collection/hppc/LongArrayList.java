/*
 * Keeps longs in an array with a live count, growing through ensureCapacity. The bounds check in
 * get also guards set and remove, while removeAll, forEach and the iterator work directly on the
 * buffer in index order.
 */
package com.fenvetra.ee.agent.util.collection.hppc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A growable array of primitive longs, in insertion order.
 */
public class LongArrayList extends AbstractLongCollection
{
    private long[] buffer;
    private int elementsCount;

    public LongArrayList()
    {
        this(8);
    }

    public LongArrayList(int initialCapacity)
    {
        buffer = new long[Math.max(1, initialCapacity)];
    }

    private void ensureCapacity(int needed)
    {
        if (needed > buffer.length)
        {
            // Grows to double the current length or to the needed count, whichever is larger,
            // copying the old contents over.
            buffer = Arrays.copyOf(buffer, Math.max(needed, buffer.length * 2));
        }
    }

    public void add(long value)
    {
        ensureCapacity(elementsCount + 1);
        buffer[elementsCount++] = value;
    }

    public long get(int index)
    {
        if (index < 0 || index >= elementsCount)
        {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + elementsCount);
        }
        return buffer[index];
    }

    public long set(int index, long value)
    {
        // get checks the index first, so an out-of-range set throws before anything is written.
        long old = get(index);
        buffer[index] = value;
        return old;
    }

    public long remove(int index)
    {
        long old = get(index);
        // Shifts the tail left by one: remove(0) on [5, 7, 9] copies two elements, giving [7, 9]
        // followed by a stale 9 past the count.
        System.arraycopy(buffer, index + 1, buffer, index, elementsCount - index - 1);
        elementsCount--;
        return old;
    }

    @Override
    public long[] ToArray()
    {
        return Arrays.copyOf(buffer, elementsCount);
    }

    @Override
    public void clear()
    {
        elementsCount = 0;
    }

    @Override
    public boolean Contains(long value)
    {
        for (int i = 0; i < elementsCount; i++)
        {
            if (buffer[i] == value)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return elementsCount == 0;
    }

    @Override
    public Iterator<LongCursor> iterator()
    {
        // Hands out a single shared cursor that is overwritten on every call to next, and reads
        // elementsCount and buffer live rather than from a snapshot.
        return new Iterator<LongCursor>()
        {
            private final LongCursor cursor = new LongCursor();
            private int next = 0;

            public boolean hasNext()
            {
                return next < elementsCount;
            }

            public LongCursor next()
            {
                if (next >= elementsCount)
                {
                    throw new NoSuchElementException();
                }
                cursor.index = next;
                cursor.value = buffer[next++];
                return cursor;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public LongProcedure forEach(LongProcedure p)
    {
        for (int i = 0; i < elementsCount; i++)
        {
            p.apply(buffer[i]);
        }
        return p;
    }

    @Override
    public LongPredicate forEach(LongPredicate p)
    {
        for (int i = 0; i < elementsCount; i++)
        {
            // Stops at the first false; the predicate itself is returned, so any state it gathered
            // can be read by the caller.
            if (!p.apply(buffer[i]))
            {
                break;
            }
        }
        return p;
    }

    @Override
    public int removeAll(LongPredicate predicate)
    {
        // Stable in-place compaction in which kept values slide forward to index to: removing 1
        // from [1, 2, 1, 3] leaves [2, 3] and returns 2.
        int to = 0;
        for (int from = 0; from < elementsCount; from++)
        {
            if (!predicate.apply(buffer[from]))
            {
                buffer[to++] = buffer[from];
            }
        }
        int removed = elementsCount - to;
        elementsCount = to;
        return removed;
    }

    @Override
    public int removeAllOccurrences(final long v)
    {
        // Removes every equal element, not just the first.
        return removeAll(new LongPredicate()
        {
            public boolean apply(long value)
            {
                return value == v;
            }
        });
    }

    @Override
    public int Size()
    {
        return elementsCount;
    }
}
