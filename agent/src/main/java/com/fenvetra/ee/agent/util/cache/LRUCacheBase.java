package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent cache that keeps at most maxSize entries. Each read or write stamps the entry with
 * the time. When an insert takes the cache past maxSize, the least recently used entries are
 * evicted until freePctIfMaxReached percent of maxSize is free again. With a maxInactiveTime
 * (milliseconds) above 0, entries unused for longer are evicted by a periodic task on the given
 * scheduler. A deletion advisor may veto the eviction of an entry.
 */
public abstract class LRUCacheBase<K, V>
{
    /** Seconds between maintenance runs. */
    public static final long DEFAULT_MONITOR_FREQUENCY_SECONDS = 60L;

    protected static final class CacheEntry<V>
    {
        final V value;
        /**
         * Volatile because reads stamp it from any thread while eviction and the age scan read it.
         */
        volatile long lastAccess;

        CacheEntry(V value, long now)
        {
            this.value = value;
            this.lastAccess = now;
        }

        V getValue()
        {
            return value;
        }
    }

    protected final Map<Key, CacheEntry<V>> wrappedMap = new ConcurrentHashMap<Key, CacheEntry<V>>();
    protected final int maxSize;
    protected final int freePctIfMaxReached;
    protected final String nameOfCache;
    protected final long maxInactiveTime;
    protected final ILRUCacheDeletionAdvisor<K, V> deletionAdvisor;
    protected boolean periodicMaintenanceScheduled;
    protected long currentMonitorFrequency = DEFAULT_MONITOR_FREQUENCY_SECONDS;
    private volatile int numEvicted;

    protected LRUCacheBase(int maxSize, int freePctIfMaxReached, String nameOfCache, long maxInactiveTime,
                           ILRUCacheDeletionAdvisor<K, V> deletionAdvisor, IAgentScheduledThreadPoolExecutor scheduler)
    {
        this.maxSize = maxSize;
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.freePctIfMaxReached = Math.max(0, Math.min(100, freePctIfMaxReached));
        this.nameOfCache = nameOfCache;
        this.maxInactiveTime = maxInactiveTime;
        this.deletionAdvisor = deletionAdvisor;
        // Without a positive maxInactiveTime and a scheduler, no age eviction runs.
        // periodicMaintenanceScheduled tells subclasses whether the task exists.
        if (maxInactiveTime > 0 && scheduler != null)
        {
            // The task refers to this cache, so the scheduler keeps the cache reachable while the
            // task is scheduled.
            scheduler.scheduleAtFixedRate(new IAgentRunnable()
            {
                public void run()
                {
                    manage();
                }
            }, currentMonitorFrequency, currentMonitorFrequency, AgentTimeUnit.SECONDS);
            periodicMaintenanceScheduled = true;
        }
    }

    /** The holder of actualKey used in the map. */
    protected abstract Key getKey(K actualKey);

    protected long now()
    {
        return System.currentTimeMillis();
    }

    public V get(K key)
    {
        CacheEntry<V> e = wrappedMap.get(getKey(key));
        if (e == null)
        {
            return null;
        }
        e.lastAccess = now();
        return e.value;
    }

    /** Puts the value; returns the previous one. */
    public V insert(K key, V value)
    {
        // Size is checked after the put, so concurrent inserts can briefly exceed maxSize.
        // Replacing a key does not grow the size and gives the entry a fresh stamp.
        CacheEntry<V> old = wrappedMap.put(getKey(key), new CacheEntry<V>(value, now()));
        if (wrappedMap.size() > maxSize)
        {
            removeOld();
        }
        return old == null ? null : old.value;
    }

    /** Puts the value unless the key has one; returns the existing value, or null. */
    public V putIfAbsent(K key, V value)
    {
        // A new entry is built even on a hit; a hit only refreshes the existing stamp.
        CacheEntry<V> existing = wrappedMap.putIfAbsent(getKey(key), new CacheEntry<V>(value, now()));
        if (existing != null)
        {
            existing.lastAccess = now();
            return existing.value;
        }
        if (wrappedMap.size() > maxSize)
        {
            removeOld();
        }
        return null;
    }

    public V remove(K key)
    {
        CacheEntry<V> old = wrappedMap.remove(getKey(key));
        return old == null ? null : old.value;
    }

    public int size()
    {
        return wrappedMap.size();
    }

    public void clear()
    {
        wrappedMap.clear();
    }

    public String getName()
    {
        return nameOfCache;
    }

    public int getNumEvicted()
    {
        return numEvicted;
    }

    /** The values, as a copy. */
    public Collection<V> values()
    {
        List<V> out = new ArrayList<V>(wrappedMap.size());
        for (CacheEntry<V> e : wrappedMap.values())
        {
            out.add(e.value);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private boolean mayDelete(Key key, CacheEntry<V> e)
    {
        if (deletionAdvisor == null)
        {
            return true;
        }
        Object actual = key.getActualKey();
        return actual == null || deletionAdvisor.shouldDelete((K) actual, e.value);
    }

    /**
     * The periodic maintenance: evicts entries unused for longer than maxInactiveTime, then runs
     * performAdditionalMaintenance.
     */
    protected void manage()
    {
        if (maxInactiveTime > 0)
        {
            // For example, now 100000 and maxInactiveTime 30000 evict entries last used before
            // 70000.
            long limit = now() - maxInactiveTime;
            for (Map.Entry<Key, CacheEntry<V>> e : wrappedMap.entrySet())
            {
                if (e.getValue().lastAccess < limit && mayDelete(e.getKey(), e.getValue()))
                {
                    // The two-argument remove deletes only if the key still maps to this entry, so
                    // an entry replaced concurrently survives.
                    if (wrappedMap.remove(e.getKey(), e.getValue()))
                    {
                        numEvicted++;
                    }
                }
            }
        }
        performAdditionalMaintenance();
    }

    /**
     * Evicts the least recently used entries until the size is at most maxSize minus
     * freePctIfMaxReached percent of maxSize (and at least one below maxSize).
     */
    void removeOld()
    {
        // Example: maxSize 100 at 10% gives target 90; at 0% it gives 99, because at least one
        // entry is freed. maxSize 0 gives -1, clamped below. The long product avoids int overflow.
        int target = maxSize - Math.max(1, (int) ((long) maxSize * freePctIfMaxReached / 100));
        if (target < 0)
        {
            target = 0;
        }
        int toRemove = wrappedMap.size() - target;
        if (toRemove <= 0)
        {
            return;
        }
        List<Map.Entry<Key, CacheEntry<V>>> entries = new ArrayList<Map.Entry<Key, CacheEntry<V>>>(wrappedMap.entrySet());
        // Stamps are copied before sorting, so reads that change lastAccess during the sort cannot
        // make the comparator inconsistent.
        final Map<CacheEntry<V>, Long> stamps = new HashMap<CacheEntry<V>, Long>();
        for (Map.Entry<Key, CacheEntry<V>> e : entries)
        {
            stamps.put(e.getValue(), e.getValue().lastAccess);
        }
        Collections.sort(entries, new Comparator<Map.Entry<Key, CacheEntry<V>>>()
        {
            public int compare(Map.Entry<Key, CacheEntry<V>> a, Map.Entry<Key, CacheEntry<V>> b)
            {
                return Long.compare(stamps.get(a.getValue()), stamps.get(b.getValue()));
            }
        });
        for (Map.Entry<Key, CacheEntry<V>> e : entries)
        {
            if (toRemove <= 0)
            {
                break;
            }
            // Vetoed entries are skipped, so fewer than toRemove may go when the advisor refuses.
            if (mayDelete(e.getKey(), e.getValue()) && wrappedMap.remove(e.getKey(), e.getValue()))
            {
                toRemove--;
                numEvicted++;
            }
        }
    }

    /** More periodic work for subclasses. */
    protected void performAdditionalMaintenance()
    {
    }

    public String toString()
    {
        return "Cache [" + nameOfCache + "] size = " + wrappedMap.size() + ", max size = " + maxSize + ", evicted = " + numEvicted;
    }
}
