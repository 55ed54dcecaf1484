/*
 * A LinkedHashMap that checks with a BoundsEnforcer before it stores a new key. Each constructor
 * builds that enforcer with this map as its collection and the given upper limit. Capacity, load
 * factor and the insertion-or-access order flag go through to LinkedHashMap. Policy, service name
 * and override property name go to the enforcer's builder, in whichever combination the
 * constructor offers. put is the insert path that is overridden. Replacing a key that holds a
 * non-null value bypasses the check. Other keys are stored only if checkCapacity(1) returns true
 * and are dropped otherwise. The setters forward to the one enforcer, which getBoundsEnforcer also
 * exposes.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.LinkedHashMap;

public class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> implements IBoundedCollection
{
  private static final long serialVersionUID = 1L;
  /**
   * Built once and never replaced; put and the setters all act on this same instance.
   */
  private final BoundsEnforcer boundsEnforcer;

  public BoundedLinkedHashMap(int initialCapacity, int upperLimit)
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  /**
   * With accessOrder true, LinkedHashMap iterates from least to most recently accessed. put
   * applies the bound in the same way in either order.
   */
  public BoundedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder, int upperLimit)
  {
    super(initialCapacity, loadFactor, accessOrder);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  public BoundedLinkedHashMap(int initialCapacity, float loadFactor,  int upperLimit)
  {
    super(initialCapacity, loadFactor);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .build();
  }

  /**
   * LinkedHashMap keeps its default sizing and insertion order; only the bound and the policy are
   * set.
   */
  public BoundedLinkedHashMap(int upperLimit, BoundsPolicy policy)
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .build();
  }


  public BoundedLinkedHashMap(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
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

  public BoundedLinkedHashMap(int initialCapacity, float loadFactor, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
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
  
  /**
   * The fullest form: LinkedHashMap sizing and ordering plus all four enforcer settings.
   */
  public BoundedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder, int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    super(initialCapacity, loadFactor, accessOrder);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedLinkedHashMap(int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withPolicy(policy)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedLinkedHashMap(int upperLimit, String serviceName,  String propertyName  )
  {
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedLinkedHashMap(int initialCapacity, int upperLimit, String serviceName,  String propertyName  )
  {
    super(initialCapacity);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  public BoundedLinkedHashMap(int initialCapacity, float loadFactor, int upperLimit, String serviceName,  String propertyName  )
  {
    super(initialCapacity, loadFactor);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }
  
  
  public BoundedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder, int upperLimit, String serviceName,  String propertyName  )
  {
    super(initialCapacity, loadFactor, accessOrder);
    this.boundsEnforcer = new BoundsEnforcer.Builder()
      .withCollection(this)
      .withUpperLimit(upperLimit)
      .withServiceName(serviceName)
      .withOverridePropertyName(propertyName)
      .build();
  }

  /**
   * Returns the previous value on replacement and null for a fresh or rejected insert, so a null
   * result does not confirm storage. Example: if checkCapacity(1) returns false, put("k", v) for
   * an absent "k" returns null and leaves the map and its iteration order unchanged.
   */
  @Override
  public V put(K key, V value)
  {
    V returnValue = null;
    // In an access-ordered map this get counts as an access. It moves an existing entry to the end
    // of the iteration order before the put that follows. A key mapped to null reads as absent and
    // goes through the capacity check.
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
   * Only the enforcer's limit changes; entries already stored stay in place and in order.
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
	 * Forwarded unchanged to the enforcer.
	 */
	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
  
}
