package com.fenvetra.ee.agent.util.cache;

/**
 * How an LRU cache holds a key: strongly (StrongLRUCache) or weakly (WeakLRUCache). Subclasses
 * give equals and hashCode of the key they hold.
 */
public abstract class Key
{
    /**
     * The key object, or null once a weakly held key was collected.
     */
    abstract Object getActualKey();
}
