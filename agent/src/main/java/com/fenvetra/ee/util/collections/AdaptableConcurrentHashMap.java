/*
 * Wraps a ConcurrentHashMap whose keys and values are stored either as themselves or inside holder
 * objects. storeKey and storeValue build the holders on writes, lookupKey builds a matching probe
 * for reads, and unwrapKey and unwrapValue turn stored objects back into K and V, with a collected
 * referent reading as null. Every weak or soft holder is registered with one ReferenceQueue, which
 * purgeStaleEntries drains at the start of most writes and in size.
 */
package com.fenvetra.ee.util.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map whose keys and values can each be held strongly, weakly or softly, and whose
 * keys can be compared by identity instead of equals. An entry whose weak or soft key or value
 * has been collected disappears from the map: it is no longer returned, and it is removed (and the
 * StaleEntryListener told its value, when the key went) the next time the map is written or
 * purgeStaleEntries is called. Null keys and values are refused, as in ConcurrentHashMap.
 * The default is strong keys and values compared with equals, which behaves as a ConcurrentHashMap.
 */
public class AdaptableConcurrentHashMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V>
{
    /**
     * STRONG keeps the object reachable through the map. WEAK lets the collector clear it once
     * nothing else refers to it strongly, and SOFT lets it clear it under memory pressure.
     */
    public enum ReferenceType
    {
        STRONG, WEAK, SOFT
    }

    public enum Option
    {
        /** Compare keys with == and System.identityHashCode. */
        IDENTITY_COMPARISONS
    }

    /**
     * Told the value of an entry removed because its key was collected.
     */
    public interface StaleEntryListener<V>
    {
        void removedValue(V value);
    }

    public static final int DEFAULT_INITIAL_CAPACITY = 16;

    /**
     * Keys are held as the key object itself or as a KeyRef, and values as the value itself or as
     * a ValueRef, depending on keyType, valueType and identity.
     */
    private final ConcurrentHashMap<Object, Object> map;
    private final ReferenceType keyType;
    private final ReferenceType valueType;
    private final boolean identity;
    /**
     * Shared by every weak or soft key and value holder: when a referent is collected, its holder
     * is enqueued here for purgeStaleEntries.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private volatile StaleEntryListener<V> staleEntryListener;

    public AdaptableConcurrentHashMap()
    {
        this(DEFAULT_INITIAL_CAPACITY, ReferenceType.STRONG, ReferenceType.STRONG, EnumSet.noneOf(Option.class));
    }

    public AdaptableConcurrentHashMap(int initialCapacity)
    {
        this(initialCapacity, ReferenceType.STRONG, ReferenceType.STRONG, EnumSet.noneOf(Option.class));
    }

    public AdaptableConcurrentHashMap(Option option)
    {
        this(DEFAULT_INITIAL_CAPACITY, ReferenceType.STRONG, ReferenceType.STRONG, EnumSet.of(option));
    }

    public AdaptableConcurrentHashMap(ReferenceType keyType, ReferenceType valueType)
    {
        this(DEFAULT_INITIAL_CAPACITY, keyType, valueType, EnumSet.noneOf(Option.class));
    }

    public AdaptableConcurrentHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType)
    {
        this(initialCapacity, keyType, valueType, EnumSet.noneOf(Option.class));
    }

    public AdaptableConcurrentHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType, EnumSet<Option> options)
    {
        // A zero or negative capacity becomes 1 before reaching ConcurrentHashMap, which refuses
        // negative ones; null reference types fall back to STRONG.
        this.map = new ConcurrentHashMap<Object, Object>(Math.max(1, initialCapacity));
        this.keyType = keyType == null ? ReferenceType.STRONG : keyType;
        this.valueType = valueType == null ? ReferenceType.STRONG : valueType;
        this.identity = options != null && options.contains(Option.IDENTITY_COMPARISONS);
    }

    public ReferenceType getKeyType()
    {
        return keyType;
    }

    public ReferenceType getValueType()
    {
        return valueType;
    }

    public boolean isIdentityComparisons()
    {
        return identity;
    }

    public void setStaleEntryListener(StaleEntryListener<V> listener)
    {
        this.staleEntryListener = listener;
    }

    // ------------------------------------------------------------------ key and value holders

    /** A stored or looked-up key that is not the key object itself. */
    private interface KeyRef
    {
        Object referent();

        boolean identity();
    }

    /**
     * Two key holders match when they are the same object, or when both referents are still alive
     * and equal (by == under identity). A holder whose referent is collected matches only itself,
     * which is how a purge removes exactly that dead entry.
     */
    private static boolean keyRefEquals(KeyRef self, Object o)
    {
        if (self == o)
        {
            return true;
        }
        if (!(o instanceof KeyRef))
        {
            return false;
        }
        Object a = self.referent();
        Object b = ((KeyRef) o).referent();
        if (a == null || b == null)
        {
            return false;
        }
        return self.identity() ? a == b : a.equals(b);
    }

    private static int hashOf(Object key, boolean identity)
    {
        return identity ? System.identityHashCode(key) : key.hashCode();
    }

    private static final class StrongKey implements KeyRef
    {
        private final Object key;
        private final boolean identity;
        private final int hash;

        StrongKey(Object key, boolean identity)
        {
            this.key = key;
            this.identity = identity;
            this.hash = hashOf(key, identity);
        }

        public Object referent()
        {
            return key;
        }

        public boolean identity()
        {
            return identity;
        }

        @Override
        public boolean equals(Object o)
        {
            return keyRefEquals(this, o);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }

    private static final class WeakKey extends WeakReference<Object> implements KeyRef
    {
        private final boolean identity;
        /**
         * The hash is fixed at construction, so the holder stays in the same bucket after its
         * referent is collected and can still be found for removal.
         */
        private final int hash;

        WeakKey(Object key, ReferenceQueue<Object> q, boolean identity)
        {
            super(key, q);
            this.identity = identity;
            this.hash = hashOf(key, identity);
        }

        public Object referent()
        {
            return get();
        }

        public boolean identity()
        {
            return identity;
        }

        @Override
        public boolean equals(Object o)
        {
            return keyRefEquals(this, o);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }

    private static final class SoftKey extends SoftReference<Object> implements KeyRef
    {
        private final boolean identity;
        private final int hash;

        SoftKey(Object key, ReferenceQueue<Object> q, boolean identity)
        {
            super(key, q);
            this.identity = identity;
            this.hash = hashOf(key, identity);
        }

        public Object referent()
        {
            return get();
        }

        public boolean identity()
        {
            return identity;
        }

        @Override
        public boolean equals(Object o)
        {
            return keyRefEquals(this, o);
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }

    /** A value held by reference, knowing the stored key of its entry. */
    private interface ValueRef
    {
        Object value();

        Object storedKey();
    }

    /**
     * Carries the key object stored in its entry, so a purge can remove the entry from the queued
     * value holder alone.
     */
    private static final class WeakValue extends WeakReference<Object> implements ValueRef
    {
        private final Object storedKey;

        WeakValue(Object value, Object storedKey, ReferenceQueue<Object> q)
        {
            super(value, q);
            this.storedKey = storedKey;
        }

        public Object value()
        {
            return get();
        }

        public Object storedKey()
        {
            return storedKey;
        }
    }

    private static final class SoftValue extends SoftReference<Object> implements ValueRef
    {
        private final Object storedKey;

        SoftValue(Object value, Object storedKey, ReferenceQueue<Object> q)
        {
            super(value, q);
            this.storedKey = storedKey;
        }

        public Object value()
        {
            return get();
        }

        public Object storedKey()
        {
            return storedKey;
        }
    }

    private Object storeKey(Object key)
    {
        if (key == null)
        {
            throw new NullPointerException("null key");
        }
        switch (keyType)
        {
            case WEAK:
                return new WeakKey(key, queue, identity);
            case SOFT:
                return new SoftKey(key, queue, identity);
            default:
                // Strong keys compared with equals are stored unwrapped, so the default map holds
                // plain keys. Under identity they are wrapped so that hashing and equality use
                // identity.
                return identity ? new StrongKey(key, true) : key;
        }
    }

    private Object lookupKey(Object key)
    {
        if (key == null)
        {
            throw new NullPointerException("null key");
        }
        // The probe is never registered with the queue. Because keyRefEquals compares referents, a
        // StrongKey probe finds an entry stored under a WeakKey or SoftKey for the same key.
        if (keyType == ReferenceType.STRONG && !identity)
        {
            return key;
        }
        return new StrongKey(key, identity);
    }

    /**
     * storedKey is what a purge later passes to map.remove together with this holder; for strong
     * values it is ignored.
     */
    private Object storeValue(Object value, Object storedKey)
    {
        if (value == null)
        {
            throw new NullPointerException("null value");
        }
        switch (valueType)
        {
            case WEAK:
                return new WeakValue(value, storedKey, queue);
            case SOFT:
                return new SoftValue(value, storedKey, queue);
            default:
                return value;
        }
    }

    /**
     * A collected weak or soft value comes back as null, which callers treat as an absent entry.
     */
    @SuppressWarnings("unchecked")
    private V unwrapValue(Object stored)
    {
        if (stored instanceof ValueRef)
        {
            return (V) ((ValueRef) stored).value();
        }
        return (V) stored;
    }

    @SuppressWarnings("unchecked")
    private K unwrapKey(Object stored)
    {
        if (stored instanceof KeyRef)
        {
            return (K) ((KeyRef) stored).referent();
        }
        return (K) stored;
    }

    /**
     * Removes the entries whose weak or soft key or value was collected; the listener is told the
     * value of each entry that went because of its key.
     */
    @SuppressWarnings("unchecked")
    public void purgeStaleEntries()
    {
        Reference<?> ref;
        while ((ref = queue.poll()) != null)
        {
            // A value holder removes its entry only if the entry still holds that same holder, so
            // a newer value put for the key stays. The listener is not called, since the value is
            // gone.
            if (ref instanceof ValueRef)
            {
                map.remove(((ValueRef) ref).storedKey(), ref);
            }
            else
            {
                // Removing by the key holder itself matches only that dead entry. The listener is
                // skipped when the entry's value was also collected.
                Object old = map.remove(ref);
                if (old != null)
                {
                    V value = unwrapValue(old);
                    StaleEntryListener<V> l = staleEntryListener;
                    if (l != null && value != null)
                    {
                        // Swallowing the listener's error keeps the loop draining the rest of the
                        // queue.
                        try
                        {
                            l.removedValue(value);
                        }
                        catch (Throwable t)
                        {
                            // a listener failure must not break the map
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ Map

    @Override
    public V get(Object key)
    {
        // A null key reads as absent instead of reaching lookupKey, which throws; reads do not
        // purge.
        if (key == null)
        {
            return null;
        }
        return unwrapValue(map.get(lookupKey(key)));
    }

    @Override
    public boolean containsKey(Object key)
    {
        // An entry whose value was collected but not yet purged counts as absent.
        return get(key) != null;
    }

    @Override
    public V put(K key, V value)
    {
        // Each put drains the queue first. storeKey and storeValue throw NullPointerException on
        // null, and the value holder gets the very key object used in the map. A replaced value
        // that was already collected is returned as null.
        purgeStaleEntries();
        Object sk = storeKey(key);
        Object old = map.put(sk, storeValue(value, sk));
        return old == null ? null : unwrapValue(old);
    }

    public V putIfAbsent(K key, V value)
    {
        purgeStaleEntries();
        Object sk = storeKey(key);
        Object sv = storeValue(value, sk);
        // Retries until the entry is added, a live value is found and returned, or an entry whose
        // value was collected is swapped for the new holder. A failed swap means another thread
        // changed the entry, so the loop reads it again.
        for (;;)
        {
            Object prev = map.putIfAbsent(sk, sv);
            if (prev == null)
            {
                return null;
            }
            V pv = unwrapValue(prev);
            if (pv != null)
            {
                return pv;
            }
            Object lk = lookupKey(key);
            if (map.replace(lk, prev, sv))
            {
                return null;
            }
        }
    }

    @Override
    public V remove(Object key)
    {
        if (key == null)
        {
            return null;
        }
        purgeStaleEntries();
        Object old = map.remove(lookupKey(key));
        return old == null ? null : unwrapValue(old);
    }

    public boolean remove(Object key, Object value)
    {
        if (key == null || value == null)
        {
            return false;
        }
        purgeStaleEntries();
        Object lk = lookupKey(key);
        Object cur = map.get(lk);
        // Values are compared with equals after unwrapping, and the entry is removed only if it
        // still holds the same holder, so a concurrent change makes this return false.
        if (cur != null && value.equals(unwrapValue(cur)))
        {
            return map.remove(lk, cur);
        }
        return false;
    }

    public boolean replace(K key, V oldValue, V newValue)
    {
        purgeStaleEntries();
        Object lk = lookupKey(key);
        Object cur = map.get(lk);
        if (cur != null && oldValue != null && oldValue.equals(unwrapValue(cur)))
        {
            // The new holder takes the key stored in the entry rather than the probe. With strong
            // values storeValue ignores it, so the probe is enough there.
            return map.replace(lk, cur, storeValue(newValue, storedKeyFor(lk, cur)));
        }
        return false;
    }

    public V replace(K key, V value)
    {
        purgeStaleEntries();
        Object lk = lookupKey(key);
        Object cur = map.get(lk);
        // Only an entry with a live value is replaced, and only if it still holds the holder just
        // read; the old value is returned, or null otherwise.
        if (cur != null && unwrapValue(cur) != null && map.replace(lk, cur, storeValue(value, storedKeyFor(lk, cur))))
        {
            return unwrapValue(cur);
        }
        return null;
    }

    /** The key object stored in the entry, found from its value holder when there is one. */
    private Object storedKeyFor(Object lookupKey, Object storedValue)
    {
        if (storedValue instanceof ValueRef)
        {
            return ((ValueRef) storedValue).storedKey();
        }
        return lookupKey;
    }

    @Override
    public void clear()
    {
        map.clear();
        // Holders of cleared entries may already be queued; draining discards them so that a later
        // purge does not walk them.
        while (queue.poll() != null)
        {
            // drop references of removed entries
        }
    }

    @Override
    public int size()
    {
        // Purging first keeps already-queued collected entries out of the count; entries collected
        // but not yet enqueued can still be counted.
        purgeStaleEntries();
        return map.size();
    }

    /**
     * The number of entries without purging collected ones first: cheap, may count entries whose
     * key or value has gone.
     */
    public int fastApproximateSize()
    {
        return map.size();
    }

    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // A live view: its size purges, its clear empties the map, and its iteration skips dead
        // entries. Adding is not supported, as in AbstractSet.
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
                return AdaptableConcurrentHashMap.this.size();
            }

            @Override
            public void clear()
            {
                AdaptableConcurrentHashMap.this.clear();
            }
        };
    }

    /**
     * Walks the backing map's weakly consistent iterator one entry ahead. advance unwraps key and
     * value and skips any entry where either is gone, so hasNext is just a null check.
     */
    private final class EntryIterator implements Iterator<Map.Entry<K, V>>
    {
        private final Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
        private Map.Entry<K, V> next;
        private Object lastStoredKey;
        private Object nextStoredKey;

        EntryIterator()
        {
            advance();
        }

        private void advance()
        {
            next = null;
            while (it.hasNext())
            {
                Map.Entry<Object, Object> e = it.next();
                K k = unwrapKey(e.getKey());
                V v = unwrapValue(e.getValue());
                if (k != null && v != null)
                {
                    nextStoredKey = e.getKey();
                    // The entry holds the unwrapped key and value strongly, so neither can be
                    // collected between hasNext and next.
                    next = new WriteThroughEntry(k, v);
                    return;
                }
            }
        }

        public boolean hasNext()
        {
            return next != null;
        }

        public Map.Entry<K, V> next()
        {
            if (next == null)
            {
                throw new NoSuchElementException();
            }
            Map.Entry<K, V> e = next;
            // Remembered as the stored key so that remove deletes exactly that entry; it is
            // cleared after removal, so a second remove throws.
            lastStoredKey = nextStoredKey;
            advance();
            return e;
        }

        public void remove()
        {
            if (lastStoredKey == null)
            {
                throw new IllegalStateException();
            }
            map.remove(lastStoredKey);
            lastStoredKey = null;
        }
    }

    /**
     * setValue changes this snapshot and writes through with put, which purges and stores a new
     * holder; if the entry was removed in the meantime, the put adds it back.
     */
    private final class WriteThroughEntry extends SimpleEntry<K, V>
    {
        private static final long serialVersionUID = 1L;

        WriteThroughEntry(K k, V v)
        {
            super(k, v);
        }

        @Override
        public V setValue(V value)
        {
            V old = super.setValue(value);
            AdaptableConcurrentHashMap.this.put(getKey(), value);
            return old;
        }
    }
}
