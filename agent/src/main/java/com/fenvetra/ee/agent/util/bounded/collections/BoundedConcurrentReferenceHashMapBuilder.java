/*
 * Collects the settings for a BoundedConcurrentReferenceHashMap through chained setters and passes
 * them all to its constructor in build, then attaches the stale entry listener if one was set.
 * Each with method overwrites one field and returns the builder, so the last call wins.
 * withPropertyName and withOverridePropertyName write the same field, which reaches the enforcer
 * as its override property name.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;

import java.util.EnumSet;

/**
 * Builds a BoundedConcurrentReferenceHashMap. Unless told otherwise the map holds its keys weakly
 * (entries go when their key is no longer used elsewhere, and the stale entry listener is told
 * their value) and its values strongly, compares keys with equals, and has no upper limit
 * (a negative limit).
 */
public class BoundedConcurrentReferenceHashMapBuilder<K, V>
{
    /**
     * Passed to the map unchanged; unlike in BoundedConcurrentHashMap, it is not capped by the
     * upper limit.
     */
    private int initialCapacity = AdaptableConcurrentHashMap.DEFAULT_INITIAL_CAPACITY;
    private AdaptableConcurrentHashMap.ReferenceType keyType = AdaptableConcurrentHashMap.ReferenceType.WEAK;
    private AdaptableConcurrentHashMap.ReferenceType valueType = AdaptableConcurrentHashMap.ReferenceType.STRONG;
    private EnumSet<AdaptableConcurrentHashMap.Option> options = EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class);
    private int upperLimit = -1;
    /**
     * A null passed to withPolicy is stored here as null. It still ends up as the enforcer's
     * default, because BoundsEnforcer.Builder.withPolicy ignores null.
     */
    private BoundsPolicy policy = BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY;
    private ICustomAction customAction;
    private String serviceName;
    private String propertyName;
    /**
     * When null, build sets no listener on the map.
     */
    private AdaptableConcurrentHashMap.StaleEntryListener<V> staleEntryListener;

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withInitialCapacity(int initialCapacity)
    {
        this.initialCapacity = initialCapacity;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withKeyType(AdaptableConcurrentHashMap.ReferenceType keyType)
    {
        this.keyType = keyType;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withValueType(AdaptableConcurrentHashMap.ReferenceType valueType)
    {
        this.valueType = valueType;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withOptions(EnumSet<AdaptableConcurrentHashMap.Option> options)
    {
        // A null set becomes an empty one, so the map constructor always receives a non-null
        // option set.
        this.options = options == null ? EnumSet.noneOf(AdaptableConcurrentHashMap.Option.class) : options;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withUpperLimit(int upperLimit)
    {
        this.upperLimit = upperLimit;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withPolicy(BoundsPolicy policy)
    {
        this.policy = policy;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withCustomAction(ICustomAction customAction)
    {
        this.customAction = customAction;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withServiceName(String serviceName)
    {
        this.serviceName = serviceName;
        return this;
    }

    /** The node property that can override the limit. */
    public BoundedConcurrentReferenceHashMapBuilder<K, V> withPropertyName(String propertyName)
    {
        this.propertyName = propertyName;
        return this;
    }

    /**
     * Writes the same field as withPropertyName, so whichever of the two is called last decides
     * the override property.
     */
    public BoundedConcurrentReferenceHashMapBuilder<K, V> withOverridePropertyName(String propertyName)
    {
        this.propertyName = propertyName;
        return this;
    }

    public BoundedConcurrentReferenceHashMapBuilder<K, V> withStaleEntryListener(AdaptableConcurrentHashMap.StaleEntryListener<V> listener)
    {
        this.staleEntryListener = listener;
        return this;
    }

    /**
     * Each call creates a new map from the current settings, so one builder can produce several
     * maps with the same configuration. The listener is attached only after the map's constructor
     * has finished.
     */
    public BoundedConcurrentReferenceHashMap<K, V> build()
    {
        BoundedConcurrentReferenceHashMap<K, V> map = new BoundedConcurrentReferenceHashMap<K, V>(initialCapacity, keyType, valueType,
                options, upperLimit, policy, customAction, serviceName, propertyName);
        if (staleEntryListener != null)
        {
            map.setStaleEntryListener(staleEntryListener);
        }
        return map;
    }
}
