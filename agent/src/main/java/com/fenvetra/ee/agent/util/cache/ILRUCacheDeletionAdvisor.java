package com.fenvetra.ee.agent.util.cache;

/**
 * Asked before an LRU cache evicts an entry; an entry it refuses stays in the cache.
 */
public interface ILRUCacheDeletionAdvisor<K, V>
{
    /**
     * True allows the eviction. Entries whose weak key was already collected are deleted without
     * asking.
     */
    public boolean shouldDelete(K key, V value);
}
