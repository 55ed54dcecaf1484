/*
 * An IdentityHashMap, so keys match by reference rather than by equals. It checks with a
 * BoundsEnforcer before it stores a new key. Each constructor builds that enforcer with this map
 * as its collection and an upper limit. Where given, the expected size goes to IdentityHashMap,
 * and the policy, service name and override property name go to the enforcer. put replaces a key
 * already holding a non-null value without a check. Otherwise it stores only after
 * checkCapacity(1) returns true. The setters forward limit, policy and warning changes to the
 * single enforcer.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.IdentityHashMap;

public class BoundedIdentityHashMap<K, V> extends IdentityHashMap<K, V> implements IBoundedCollection
{
  private static final long serialVersionUID = 1L;
  /**
   * Per-instance enforcer that holds this map as its collection; getBoundsEnforcer returns this
   * same object.
   */
  private final BoundsEnforcer boundsEnforcer;

  public BoundedIdentityHashMap(int initialCapacity, int upperLimit)
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  public BoundedIdentityHashMap(int upperLimit, BoundsPolicy policy)
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .build();
  }

  public BoundedIdentityHashMap(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedIdentityHashMap(int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedIdentityHashMap(int upperLimit, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedIdentityHashMap(int initialCapacity, int upperLimit, String serviceName,  String propertyName  )
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }


  /**
   * Presence is decided by get, which compares keys with == here. Two equal but distinct key
   * objects are therefore separate entries, and the second one needs capacity. Returns the old
   * value on replacement and null for a fresh or rejected insert.
   */
  @Override
  public V put(K key, V value)
  {
    V returnValue = null;
    if (this.get(key) != null)
    {
      returnValue = super.put(key, value);
    }
    else if (boundsEnforcer.checkCapacity(1))
    {
      // We're not over the bounds, add the entry.
      returnValue = super.put(key, value);
    }
    // Dont' add the entry otherwise
    return returnValue;
  }

  public void _resize(int newLimit) {
  }

  public int getCurrentSize()
  {
    return this.size();
  }

  /**
   * Changes only the enforcer's limit; stored entries remain.
   */
  public void setNewUpperBound(int newUpperBound)
  {
    boundsEnforcer.setNewLimit(newUpperBound);
  }

  public void setNewPolicy(BoundsPolicy policy)
  {
    boundsEnforcer.setNewPolicy(policy);  
  }

  public SharedBoundsEnforcer getBoundsEnforcer()
  {
    return boundsEnforcer;
  }

	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
  
}
