package com.fenvetra.ee.util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries, dropping the least recently used one (by access,
 * reads included) when a put goes past the limit. Not thread safe.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LRUCache(int maxEntries)
    {
        this(16, maxEntries, 0.75f);
    }

    public LRUCache(int initialCapacity, int maxEntries, float loadFactor)
    {
        // true selects access order, which moves an entry to the newest end on every get as well
        // as on every put.
        super(initialCapacity, loadFactor, true);
        this.maxEntries = maxEntries;
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // Checked after each insertion. A maxEntries of 0 or less keeps the map empty.
        return size() > maxEntries;
    }
}
