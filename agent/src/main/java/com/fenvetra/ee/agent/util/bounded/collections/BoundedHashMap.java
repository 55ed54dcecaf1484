/*
 * A HashMap that checks with a BoundsEnforcer before it stores a new key. Each constructor builds
 * that enforcer with this map as its collection and the caller's upper limit. It also gives the
 * builder the policy, service name and override property name when they are supplied. HashMap
 * itself gets the capacity and load factor. put is the insert path that is overridden. A key that
 * already holds a non-null value is replaced without asking the enforcer. Any other key asks
 * checkCapacity(1) first and is silently dropped when the answer is false. The setters pass limit,
 * policy and warning changes to that same enforcer.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.HashMap;

public class BoundedHashMap<K, V> extends HashMap<K, V> implements IBoundedCollection
{
  private static final long serialVersionUID = 1L;
  /**
   * Built once per instance with this map registered as its collection. put asks it for capacity,
   * the setters change it, and getBoundsEnforcer returns this same object.
   */
  private final BoundsEnforcer boundsEnforcer;

  public BoundedHashMap(int initialCapacity, int upperLimit)
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  public BoundedHashMap(int initialCapacity, float loadFactor, int upperLimit)
  {
    super(initialCapacity, loadFactor);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  /**
   * HashMap keeps its default sizing here; only the bound and the policy are set.
   */
  public BoundedHashMap(int upperLimit, BoundsPolicy policy)
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .build();
  }

  public BoundedHashMap(int initialCapacity, int upperLimit, 
      BoundsPolicy policy, String serviceName,  String propertyName  )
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

  public BoundedHashMap(int initialCapacity, float loadFactor, int upperLimit, 
      BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    super(initialCapacity, loadFactor);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }
  
  public BoundedHashMap(int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedHashMap(int upperLimit, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedHashMap(int initialCapacity, int upperLimit, String serviceName,  String propertyName  )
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
   * The four-argument forms leave the policy unset, but this one sets it explicitly to
   * BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY.
   */
  public BoundedHashMap(int initialCapacity, float loadFactor, int upperLimit, String serviceName,  String propertyName  )
  {
    super(initialCapacity, loadFactor);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }
  
  
  public void _resize(int newLimit) {
  }

  /**
   * Returns the previous value on replacement, and null both for a fresh insert and for a rejected
   * one, so a null result does not show that the entry was stored. Example: if checkCapacity(1)
   * returns false, put of an existing key "a" still replaces its value, but put of an unseen "b"
   * returns null and the size stays the same.
   */
  @Override
  public V put(K key, V value)
  {
    V returnValue = null;
    // Replacing a present value cannot grow the map, so it skips the capacity check. A key mapped
    // to null reads as absent here and goes through the check.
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

  /**
   * Size as seen through IBoundedCollection: the current HashMap entry count.
   */
  public int getCurrentSize()
  {
    return this.size();
  }

  /**
   * Changes only the enforcer's limit and removes no stored entries. put asks the enforcer on each
   * new key, so the change applies from the next insertion.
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

	/**
	 * Passes the flag straight to the enforcer, which owns any warning behaviour.
	 */
	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
  
}
