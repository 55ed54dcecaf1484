/*
 * Extends ADConcurrentHashMap so that every insertion of a new key first asks a BoundsEnforcer for
 * room. The enforcer is built in the constructor with this map as its collection. The shorter
 * constructors all pass through to the six-argument one, filling in an initial capacity of 16 and
 * no custom action, and also the default policy where none is given. The setters forward limit,
 * policy and warning changes to the enforcer, so these changes apply to later inserts.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

/**
 * A concurrent map that takes a new key only while its bounds enforcer allows one more entry;
 * replacing the value of a key already present is never refused. What happens to a refused key
 * (dropped silently, dropped with a warning or an exception, or a custom action) is the policy's
 * choice, see SharedBoundsEnforcer.
 */
public class BoundedConcurrentHashMap<K, V> extends ADConcurrentHashMap<K, V> implements IBoundedCollection
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the enforcer is not written out when the map is serialized.
     */
    protected final transient BoundsEnforcer boundsEnforcer;

    public BoundedConcurrentHashMap(int upperLimit, BoundsPolicy policy)
    {
        this(16, upperLimit, policy, null, null, null);
    }

    public BoundedConcurrentHashMap(int upperLimit, String serviceName, String propertyName)
    {
        this(16, upperLimit, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY, null, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int upperLimit, BoundsPolicy policy, String serviceName, String propertyName)
    {
        this(16, upperLimit, policy, null, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int initialCapacity, int upperLimit, String serviceName, String propertyName)
    {
        this(initialCapacity, upperLimit, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY, null, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName, String propertyName)
    {
        this(initialCapacity, upperLimit, policy, null, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int upperLimit, BoundsPolicy policy, ICustomAction customAction, String serviceName, String propertyName)
    {
        this(16, upperLimit, policy, customAction, serviceName, propertyName);
    }

    /**
     * The scheduler manager is accepted for callers that pass it; the map needs no periodic work.
     */
    public BoundedConcurrentHashMap(int upperLimit, BoundsPolicy policy, String serviceName, String propertyName,
                                    IAgentSchedulerManager schedulerManager)
    {
        this(16, upperLimit, policy, null, serviceName, propertyName);
    }

    public BoundedConcurrentHashMap(int initialCapacity, int upperLimit, BoundsPolicy policy, ICustomAction customAction,
                                    String serviceName, String propertyName)
    {
        // A positive upper limit caps the initial capacity, and the result is at least 1. For
        // example, capacity 16 with limit 5 gives 5, capacity 16 with limit -1 gives 16, and
        // capacity 0 with limit 10 gives 1.
        super(Math.max(1, Math.min(initialCapacity, upperLimit > 0 ? upperLimit : initialCapacity)));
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
        // Replacing the value of an existing key skips the capacity check. A new key is inserted
        // only when checkCapacity(1) grants room; otherwise null is returned, the same result as
        // for a new key that was inserted.
        if (containsKey(key) || boundsEnforcer.checkCapacity(1))
        {
            return super.put(key, value);
        }
        return null;
    }

    @Override
    public V putIfAbsent(K key, V value)
    {
        // A present value is returned without asking the enforcer, as putIfAbsent does for an
        // existing key, so only an absent key uses up capacity.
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
        // Entries go through put one by one, so each new key is checked on its own and only the
        // keys beyond the limit are refused.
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

    /**
     * The map only forwards the new limit to the enforcer, which applies it to later capacity
     * checks; the map itself removes no entries here.
     */
    public void setNewUpperBound(int newUpperBound)
    {
        boundsEnforcer.setNewLimit(newUpperBound);
    }

    public void setNewPolicy(BoundsPolicy policy)
    {
        boundsEnforcer.setNewPolicy(policy);
    }

    /**
     * Forwarded to the enforcer, which decides when the warning is logged.
     */
    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning)
    {
        boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
    }
}
