/*
 * Stores entries in three parallel arrays indexed by slot (keys, values and allocated flags), with
 * the flags alone deciding which slots are live. Every operation goes through slot, which probes
 * linearly from a hashed start until it reaches the key or the first free slot. put fills that
 * free slot, rehash doubles the table once assigned reaches resizeAt, and remove refills the gap
 * it leaves. Iteration and the keys view walk the table in slot order, not insertion order, and
 * reuse one cursor object.
 */
package com.fenvetra.ee.agent.util.collection.hppc;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash map from long to long with open addressing (linear probing); get gives 0 for a missing
 * key. The table doubles when it is three quarters full.
 */
public class LongLongOpenHashMap implements Iterable<LongLongCursor>
{
    private static final float LOAD_FACTOR = 0.75f;

    private long[] keys;
    private long[] values;
    private boolean[] allocated;
    private int assigned;
    private int resizeAt;

    public LongLongOpenHashMap()
    {
        this(16);
    }

    public LongLongOpenHashMap(int initialCapacity)
    {
        // Capacity is the smallest power of two, starting from 4, whose three quarters reach
        // max(4, initialCapacity): the default 16 goes 4, 8, 16, 32, stopping at 32 with resizeAt
        // 24. A power of two lets slot use a bit mask instead of a modulo.
        int cap = 4;
        while (cap * LOAD_FACTOR < Math.max(4, initialCapacity))
        {
            cap <<= 1;
        }
        allocate(cap);
    }

    private void allocate(int capacity)
    {
        keys = new long[capacity];
        values = new long[capacity];
        allocated = new boolean[capacity];
        resizeAt = (int) (capacity * LOAD_FACTOR);
    }

    private static int mix(long key)
    {
        // Multiplies by a fixed 64-bit constant and folds the high half into the low half, so keys
        // differing only in their upper bits still spread across slots.
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }

    private int slot(long key)
    {
        int mask = keys.length - 1;
        int i = mix(key) & mask;
        // The loop always ends, because assigned never exceeds resizeAt (three quarters of the
        // table), so at least one free slot exists.
        while (allocated[i] && keys[i] != key)
        {
            i = (i + 1) & mask;
        }
        return i;
    }

    /** Sets the value of the key; returns the previous value, 0 when there was none. */
    public long put(long key, long value)
    {
        int i = slot(key);
        if (allocated[i])
        {
            long old = values[i];
            values[i] = value;
            return old;
        }
        // Growth is checked only when a new key is added, so replacing a value never rehashes; the
        // slot must be found again because the table has changed.
        if (assigned >= resizeAt)
        {
            rehash(keys.length * 2);
            i = slot(key);
        }
        allocated[i] = true;
        keys[i] = key;
        values[i] = value;
        assigned++;
        return 0L;
    }

    public long get(long key)
    {
        int i = slot(key);
        // An absent key also gives 0, so callers that store 0 need containsKey to tell the two
        // cases apart.
        return allocated[i] ? values[i] : 0L;
    }

    public boolean containsKey(long key)
    {
        return allocated[slot(key)];
    }

    /** Removes the key; returns its value, 0 when it was absent. */
    public long remove(long key)
    {
        int i = slot(key);
        if (!allocated[i])
        {
            return 0L;
        }
        long old = values[i];
        allocated[i] = false;
        assigned--;
        // re-insert the rest of the probe run so that no lookup stops early
        int mask = keys.length - 1;
        int j = (i + 1) & mask;
        // Each later entry in the run is freed and put back, landing in the gap if its home slot
        // lies at or before it. The count drops first so that put's count stays right and it
        // cannot trigger a rehash here. The run ends at the first free slot.
        while (allocated[j])
        {
            long k = keys[j];
            long v = values[j];
            allocated[j] = false;
            assigned--;
            put(k, v);
            j = (j + 1) & mask;
        }
        return old;
    }

    private void rehash(int newCapacity)
    {
        long[] oldKeys = keys;
        long[] oldValues = values;
        boolean[] oldAllocated = allocated;
        // allocate resets the arrays and resizeAt, and assigned restarts at 0 because put counts
        // each entry again; the old entries fit below the doubled resizeAt, so no nested rehash
        // occurs.
        allocate(newCapacity);
        assigned = 0;
        for (int i = 0; i < oldKeys.length; i++)
        {
            if (oldAllocated[i])
            {
                put(oldKeys[i], oldValues[i]);
            }
        }
    }

    public int Size()
    {
        return assigned;
    }

    public boolean isEmpty()
    {
        return assigned == 0;
    }

    public void clear()
    {
        // Only the flags are cleared; stale keys and values remain but are ignored, since every
        // lookup checks allocated.
        Arrays.fill(allocated, false);
        assigned = 0;
    }

    public Iterator<LongLongCursor> iterator()
    {
        return new Iterator<LongLongCursor>()
        {
            private final LongLongCursor cursor = new LongLongCursor();
            private int next = advance(0);

            private int advance(int from)
            {
                int i = from;
                while (i < keys.length && !allocated[i])
                {
                    i++;
                }
                return i;
            }

            public boolean hasNext()
            {
                return next < keys.length;
            }

            public LongLongCursor next()
            {
                if (next >= keys.length)
                {
                    throw new NoSuchElementException();
                }
                cursor.index = next;
                cursor.key = keys[next];
                cursor.value = values[next];
                next = advance(next + 1);
                return cursor;
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * A live view of the keys; removing from it removes the entries.
     */
    public LongCollection keys()
    {
        return new KeysView();
    }

    private final class KeysView extends AbstractLongCollection implements LongLookupContainer
    {
        @Override
        public void clear()
        {
            LongLongOpenHashMap.this.clear();
        }

        @Override
        public boolean Contains(long value)
        {
            return containsKey(value);
        }

        @Override
        public boolean isEmpty()
        {
            return LongLongOpenHashMap.this.isEmpty();
        }

        @Override
        public Iterator<LongCursor> iterator()
        {
            final Iterator<LongLongCursor> it = LongLongOpenHashMap.this.iterator();
            return new Iterator<LongCursor>()
            {
                private final LongCursor cursor = new LongCursor();

                public boolean hasNext()
                {
                    return it.hasNext();
                }

                public LongCursor next()
                {
                    LongLongCursor c = it.next();
                    cursor.index = c.index;
                    cursor.value = c.key;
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
            for (long k : ToArray())
            {
                p.apply(k);
            }
            return p;
        }

        @Override
        public LongPredicate forEach(LongPredicate p)
        {
            for (long k : ToArray())
            {
                if (!p.apply(k))
                {
                    break;
                }
            }
            return p;
        }

        @Override
        public int removeAll(LongPredicate predicate)
        {
            int removed = 0;
            // Works over an array from ToArray rather than the table, because remove moves later
            // entries back into freed slots, which could make a walk of the table skip or revisit
            // keys.
            for (long k : ToArray())
            {
                if (predicate.apply(k))
                {
                    LongLongOpenHashMap.this.remove(k);
                    removed++;
                }
            }
            return removed;
        }

        @Override
        public int removeAllOccurrences(long v)
        {
            // Keys are unique, so at most one entry is removed and the result is 0 or 1.
            if (containsKey(v))
            {
                LongLongOpenHashMap.this.remove(v);
                return 1;
            }
            return 0;
        }

        @Override
        public int Size()
        {
            return assigned;
        }
    }
}
