package com.fenvetra.ee.util.collections.poolable;

import java.util.Map;

/**
 * Makes the entries of a PoolingHashMap and keeps up to maxEntriesToPool released ones for reuse,
 * so a map that is filled and cleared again and again does not allocate new entries each time.
 * Not thread safe, like the map it serves.
 */
public class PoolableEntryFactory<K, V>
{
    /** A map entry that can be reused. */
    public static final class PoolableEntry<K, V> implements Map.Entry<K, V>
    {
        int hash;
        K key;
        V value;
        /**
         * Links the map's chain while the entry is in use and the free list while it is pooled,
         * never both.
         */
        PoolableEntry<K, V> next;

        PoolableEntry()
        {
        }

        void set(int hash, K key, V value, PoolableEntry<K, V> next)
        {
            this.hash = hash;
            this.key = key;
            this.value = value;
            this.next = next;
        }

        public K getKey()
        {
            return key;
        }

        public V getValue()
        {
            return value;
        }

        public V setValue(V newValue)
        {
            V old = value;
            value = newValue;
            return old;
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            return (key == null ? e.getKey() == null : key.equals(e.getKey()))
                    && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }

        @Override
        public int hashCode()
        {
            // Follows the Map.Entry hashCode rule, so these entries match other maps' entries in
            // sets.
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }

    private final int maxEntriesToPool;
    private PoolableEntry<K, V> free;
    private int freeCount;

    public PoolableEntryFactory(int maxEntriesToPool)
    {
        // A negative maximum becomes 0, which means nothing is pooled.
        this.maxEntriesToPool = Math.max(0, maxEntriesToPool);
    }

    public int getMaxEntriesToPool()
    {
        return maxEntriesToPool;
    }

    /** The number of released entries waiting for reuse. */
    public int getPooledCount()
    {
        return freeCount;
    }

    PoolableEntry<K, V> newEntry(int hash, K key, V value, PoolableEntry<K, V> next)
    {
        // The free list is a stack: the last entry released is the first reused.
        PoolableEntry<K, V> e = free;
        if (e != null)
        {
            free = e.next;
            freeCount--;
        }
        else
        {
            e = new PoolableEntry<K, V>();
        }
        // Every field is reset, so nothing from an earlier use remains.
        e.set(hash, key, value, next);
        return e;
    }

    /**
     * Give only an entry no longer reachable from the map, and release it once. Releasing it twice
     * links it into the free list twice.
     */
    void release(PoolableEntry<K, V> e)
    {
        // Cleared first so the pool keeps no keys or values alive, even when the entry is dropped.
        e.set(0, null, null, null);
        // Once maxEntriesToPool entries are pooled, further entries are left to the garbage
        // collector.
        if (freeCount < maxEntriesToPool)
        {
            e.next = free;
            free = e;
            freeCount++;
        }
    }
}
