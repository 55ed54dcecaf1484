/*
 * Applies the same gating of new keys as BoundedConcurrentHashMap, on top of
 * AdaptableConcurrentHashMap. The constructor passes the reference types and options to the base
 * map and builds a BoundsEnforcer tied to this map with the given limit, policy, custom action and
 * names. put, putIfAbsent and putAll ask the enforcer only for keys that are not yet present. The
 * setters forward limit and policy changes to the enforcer.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;

import java.util.EnumSet;
import java.util.Map;

/**
 * A bounded concurrent map whose keys and values may be held weakly or softly (see
 * AdaptableConcurrentHashMap); made by BoundedConcurrentReferenceHashMapBuilder. A new key is
 * taken only while the bounds enforcer allows one more entry; replacing the value of a key already
 * present is never refused.
 */
public class BoundedConcurrentReferenceHashMap<K, V> extends AdaptableConcurrentHashMap<K, V> implements IBoundedCollection
{
    /**
     * Created once in the constructor and exposed only through getBoundsEnforcer.
     */
    protected final BoundsEnforcer boundsEnforcer;

    public BoundedConcurrentReferenceHashMap(int initialCapacity, ReferenceType keyType, ReferenceType valueType,
                                             EnumSet<Option> options, int upperLimit, BoundsPolicy policy,
                                             ICustomAction customAction, String serviceName, String propertyName)
    {
        super(initialCapacity, keyType, valueType, options);
        this.boundsEnforcer = new BoundsEnforcer.Builder()
                .withCollection(this)
                .withUpperLimit(upperLimit)
                .withPolicy(policy)
                .withCustomAction(customAction)
                .withServiceName(serviceName)
                .withOverridePropertyName(propertyName)
                .build();
    }

    @Override
    public V put(K key, V value)
    {
        // containsKey is tested first, so an update never uses up capacity. A refused new key
        // gives null.
        if (containsKey(key) || boundsEnforcer.checkCapacity(1))
        {
            return super.put(key, value);
        }
        return null;
    }

    @Override
    public V putIfAbsent(K key, V value)
    {
        // An existing value is returned at once. Capacity is requested only for an absent key, and
        // a refusal also gives null.
        V existing = get(key);
        if (existing != null)
        {
            return existing;
        }
        if (boundsEnforcer.checkCapacity(1))
        {
            return super.putIfAbsent(key, value);
        }
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m)
    {
        // Calls put for each entry, so every key is checked against the limit separately.
        for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
        {
            put(e.getKey(), e.getValue());
        }
    }

    public int getCurrentSize()
    {
        return fastApproximateSize();
    }

    public SharedBoundsEnforcer getBoundsEnforcer()
    {
        return boundsEnforcer;
    }

    public void setNewUpperBound(int newUpperBound)
    {
        boundsEnforcer.setNewLimit(newUpperBound);
    }

    public void setNewPolicy(BoundsPolicy policy)
    {
        boundsEnforcer.setNewPolicy(policy);
    }

    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning)
    {
        boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
    }
}
