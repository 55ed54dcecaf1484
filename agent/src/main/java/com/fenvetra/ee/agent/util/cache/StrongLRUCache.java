/*
 * Plugs strongly held keys into the LRU cache base: each lookup wraps the caller's key in a fresh
 * holder whose equality follows the wrapped key, so the key stays reachable for as long as its
 * entry is in the map.
 */
package com.fenvetra.ee.agent.util.cache;

import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * An LRU cache holding its keys strongly (see LRUCacheBase).
 */
public class StrongLRUCache<K, V> extends LRUCacheBase<K, V>
{
    private static final class StrongKey extends Key
    {
        private final Object key;

        StrongKey(Object key)
        {
            this.key = key;
        }

        Object getActualKey()
        {
            return key;
        }

        @Override
        public int hashCode()
        {
            // A null key is allowed and hashes to 0, consistent with equals, which treats two null
            // keys as equal.
            return key == null ? 0 : key.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof StrongKey))
            {
                return false;
            }
            Object other = ((StrongKey) o).key;
            return key == null ? other == null : key.equals(other);
        }
    }

    public StrongLRUCache(int maxSize, int freePctIfMaxReached, IAgentScheduledThreadPoolExecutor scheduler)
    {
        // A maxInactiveTime of 0 means the base class schedules no periodic eviction, so only the
        // size limit evicts; with no advisor, no eviction is vetoed.
        this(maxSize, freePctIfMaxReached, null, 0L, null, scheduler);
    }

    public StrongLRUCache(int maxSize, int freePctIfMaxReached, String nameOfCache, IAgentScheduledThreadPoolExecutor scheduler)
    {
        this(maxSize, freePctIfMaxReached, nameOfCache, 0L, null, scheduler);
    }

    public StrongLRUCache(int maxSize, int freePctIfMaxReached, String nameOfCache, long maxInactiveTime,
                          ILRUCacheDeletionAdvisor<K, V> deletionAdvisor, IAgentScheduledThreadPoolExecutor scheduler)
    {
        super(maxSize, freePctIfMaxReached, nameOfCache, maxInactiveTime, deletionAdvisor, scheduler);
    }

    protected Key getKey(K actualKey)
    {
        // A new holder on every call works because map lookups go by equals and hashCode, not
        // identity.
        return new StrongKey(actualKey);
    }
}
