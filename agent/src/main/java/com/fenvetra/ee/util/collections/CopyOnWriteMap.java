/*
 * Holds the map in one volatile reference to an unmodifiable HashMap; readers use whichever
 * snapshot is current, with no lock. Every mutator is synchronized on this map, copies the
 * snapshot into a fresh HashMap, changes the copy and swaps the reference. The compound
 * ConcurrentMap methods test and act under that same monitor, calling put or remove reentrantly,
 * so no other write can land between the check and the change. The sets from entrySet and keySet
 * belong to one snapshot and reject changes.
 */
package com.fenvetra.ee.util.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A map for data read far more often than written: reads go to an immutable snapshot without
 * locking, each write copies the map under a lock and publishes the new snapshot. Iterators see
 * the snapshot of the moment they were made and never fail.
 */
public class CopyOnWriteMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V>
{
    /**
     * Replaced whole on each write, never changed in place; volatile makes the new map visible to
     * readers without locking.
     */
    private volatile Map<K, V> snapshot;

    public CopyOnWriteMap()
    {
        snapshot = Collections.emptyMap();
    }

    public CopyOnWriteMap(Map<? extends K, ? extends V> source)
    {
        snapshot = Collections.unmodifiableMap(new HashMap<K, V>(source));
    }

    @Override
    public V get(Object key)
    {
        return snapshot.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return snapshot.containsKey(key);
    }

    @Override
    public int size()
    {
        return snapshot.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        return snapshot.entrySet();
    }

    @Override
    public Set<K> keySet()
    {
        return snapshot.keySet();
    }

    @Override
    public synchronized V put(K key, V value)
    {
        // Each write copies all n entries, so writes cost O(n) while reads stay lock-free.
        Map<K, V> copy = new HashMap<K, V>(snapshot);
        V old = copy.put(key, value);
        snapshot = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m)
    {
        Map<K, V> copy = new HashMap<K, V>(snapshot);
        copy.putAll(m);
        snapshot = Collections.unmodifiableMap(copy);
    }

    @Override
    public synchronized V remove(Object key)
    {
        // Skips building a copy identical to the current map when the key is absent.
        if (!snapshot.containsKey(key))
        {
            return null;
        }
        Map<K, V> copy = new HashMap<K, V>(snapshot);
        V old = copy.remove(key);
        snapshot = Collections.unmodifiableMap(copy);
        return old;
    }

    @Override
    public synchronized void clear()
    {
        // Readers still holding an earlier snapshot keep seeing its entries.
        snapshot = Collections.emptyMap();
    }

    public synchronized V putIfAbsent(K key, V value)
    {
        V existing = snapshot.get(key);
        // A null from get cannot tell an absent key from one mapped to null, so containsKey
        // separates them; a key mapped to null returns null and is left as it is.
        if (existing != null || snapshot.containsKey(key))
        {
            return existing;
        }
        return put(key, value);
    }

    public synchronized boolean remove(Object key, Object value)
    {
        if (snapshot.containsKey(key) && eq(snapshot.get(key), value))
        {
            // Reentrant call; this thread already holds the lock.
            remove(key);
            return true;
        }
        return false;
    }

    public synchronized boolean replace(K key, V oldValue, V newValue)
    {
        if (snapshot.containsKey(key) && eq(snapshot.get(key), oldValue))
        {
            put(key, newValue);
            return true;
        }
        return false;
    }

    public synchronized V replace(K key, V value)
    {
        if (snapshot.containsKey(key))
        {
            return put(key, value);
        }
        return null;
    }

    /**
     * Equality in which two nulls match, used for the value checks.
     */
    private static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
