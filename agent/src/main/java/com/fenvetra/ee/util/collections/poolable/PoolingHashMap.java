/*
 * Stores pairs in a power-of-two array of chained buckets, taking each chain node from the given
 * PoolableEntryFactory and handing it back on remove and clear, so refilling the map reuses nodes.
 * Keys are spread by folding the high half of hashCode into the low half. The table doubles before
 * an insert would pass three quarters of its length. modCount lets the entry iterator notice
 * changes made around it. Entries returned by iteration are the pooled nodes themselves, which
 * release wipes and reuses, so they must not be kept after removal or clear.
 */
package com.fenvetra.ee.util.collections.poolable;

import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory.PoolableEntry;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map (null keys and values allowed, not thread safe) whose entries come from a
 * PoolableEntryFactory and go back to it when removed or cleared, for maps that are refilled
 * many times.
 */
public class PoolingHashMap<K, V> extends AbstractMap<K, V>
{
    private static final float LOAD_FACTOR = 0.75f;

    private final PoolableEntryFactory<K, V> entryFactory;
    private PoolableEntry<K, V>[] table;
    private int size;
    private int modCount;

    @SuppressWarnings("unchecked")
    public PoolingHashMap(PoolableEntryFactory<K, V> entryFactory)
    {
        this.entryFactory = entryFactory;
        // The length starts at 16 and only ever doubles, so it stays a power of two and h &
        // (length - 1) selects a bucket.
        this.table = new PoolableEntry[16];
    }

    public PoolableEntryFactory<K, V> getEntryFactory()
    {
        return entryFactory;
    }

    private static int hash(Object key)
    {
        int h = key == null ? 0 : key.hashCode();
        // Folding the upper 16 bits into the lower ones separates keys whose hashCodes differ only
        // high up. A null key hashes to 0 and lands in bucket 0.
        return h ^ (h >>> 16);
    }

    private PoolableEntry<K, V> find(Object key)
    {
        int h = hash(key);
        for (PoolableEntry<K, V> e = table[h & (table.length - 1)]; e != null; e = e.next)
        {
            // Comparing the stored hash first skips most equals calls, and e.key == key is what
            // finds the null key.
            if (e.hash == h && (e.key == key || (key != null && key.equals(e.key))))
            {
                return e;
            }
        }
        return null;
    }

    @Override
    public V get(Object key)
    {
        PoolableEntry<K, V> e = find(key);
        return e == null ? null : e.value;
    }

    @Override
    public boolean containsKey(Object key)
    {
        return find(key) != null;
    }

    @Override
    public V put(K key, V value)
    {
        PoolableEntry<K, V> e = find(key);
        // Replacing a value changes neither size nor modCount, so an open iterator keeps working.
        if (e != null)
        {
            V old = e.value;
            e.value = value;
            return old;
        }
        // With 16 buckets the limit is 12. The twelfth new key gives 12, not above 12, so no
        // resize happens. The thirteenth gives 13 and doubles the table to 32.
        if (size + 1 > table.length * LOAD_FACTOR)
        {
            resize(table.length * 2);
        }
        int h = hash(key);
        int i = h & (table.length - 1);
        // The index is computed after any resize so it fits the current length, and the new node
        // is pushed at the head of its chain.
        table[i] = entryFactory.newEntry(h, key, value, table[i]);
        size++;
        modCount++;
        return null;
    }

    @SuppressWarnings("unchecked")
    private void resize(int newLength)
    {
        PoolableEntry<K, V>[] old = table;
        table = new PoolableEntry[newLength];
        for (PoolableEntry<K, V> head : old)
        {
            PoolableEntry<K, V> e = head;
            while (e != null)
            {
                PoolableEntry<K, V> next = e.next;
                // The stored hash is reused, so hashCode is not called again. Relinking at the
                // head reverses each chain's order.
                int i = e.hash & (newLength - 1);
                e.next = table[i];
                table[i] = e;
                e = next;
            }
        }
    }

    @Override
    public V remove(Object key)
    {
        int h = hash(key);
        int i = h & (table.length - 1);
        PoolableEntry<K, V> prev = null;
        for (PoolableEntry<K, V> e = table[i]; e != null; prev = e, e = e.next)
        {
            if (e.hash == h && (e.key == key || (key != null && key.equals(e.key))))
            {
                if (prev == null)
                {
                    table[i] = e.next;
                }
                else
                {
                    prev.next = e.next;
                }
                // The value is read before release, which clears the node's fields.
                V old = e.value;
                size--;
                modCount++;
                entryFactory.release(e);
                return old;
            }
        }
        return null;
    }

    /**
     * Empties the map, handing its entries back to the factory.
     */
    @Override
    public void clear()
    {
        for (int i = 0; i < table.length; i++)
        {
            PoolableEntry<K, V> e = table[i];
            while (e != null)
            {
                // next is saved first because release sets e.next to null.
                PoolableEntry<K, V> next = e.next;
                entryFactory.release(e);
                e = next;
            }
            table[i] = null;
        }
        size = 0;
        modCount++;
    }

    @Override
    public int size()
    {
        return size;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return new AbstractSet<Map.Entry<K, V>>()
        {
            @Override
            public Iterator<Map.Entry<K, V>> iterator()
            {
                return new EntryIterator();
            }

            @Override
            public int size()
            {
                return size;
            }

            @Override
            public void clear()
            {
                PoolingHashMap.this.clear();
            }
        };
    }

    private final class EntryIterator implements Iterator<Map.Entry<K, V>>
    {
        /**
         * Starting at -1 lets the constructor's advance step into bucket 0 and on to the first
         * non-empty bucket.
         */
        private int bucket = -1;
        private PoolableEntry<K, V> next;
        private PoolableEntry<K, V> last;
        private int expectedModCount = modCount;

        EntryIterator()
        {
            advance();
        }

        private void advance()
        {
            if (next != null)
            {
                next = next.next;
            }
            while (next == null && ++bucket < table.length)
            {
                next = table[bucket];
            }
        }

        public boolean hasNext()
        {
            return next != null;
        }

        public Map.Entry<K, V> next()
        {
            // Only next and remove check modCount; hasNext does not.
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            if (next == null)
            {
                throw new NoSuchElementException();
            }
            last = next;
            advance();
            return last;
        }

        public void remove()
        {
            if (last == null)
            {
                throw new IllegalStateException();
            }
            if (modCount != expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
            // Removing by key goes through the map, releases the node and bumps modCount, which is
            // then re-read so this iterator stays valid. next already points past last, and
            // unlinking last does not touch it.
            PoolingHashMap.this.remove(last.key);
            last = null;
            expectedModCount = modCount;
        }
    }
}
