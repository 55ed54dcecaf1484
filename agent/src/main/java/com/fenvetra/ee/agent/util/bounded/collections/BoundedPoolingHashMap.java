/*
 * Extends PoolingHashMap, which is built from a PoolableEntryFactory, and adds a BoundsEnforcer
 * created in each constructor. The enforcer gets this map and an upper limit, plus policy, service
 * name and override property name where they are given. Both insert paths ask the enforcer first.
 * put asks for one slot when the key does not already hold a non-null value. putAll asks once for
 * the incoming map's full size. The setters forward to the one enforcer.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.collections.poolable.PoolableEntryFactory;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;

import java.util.Map;

public class BoundedPoolingHashMap<K, V> extends PoolingHashMap<K, V> implements IBoundedCollection{

	/**
	 * Per-instance enforcer, also returned by getBoundsEnforcer.
	 */
	private final BoundsEnforcer boundsEnforcer;
	
	public BoundedPoolingHashMap(PoolableEntryFactory<K, V> entryFactory, 
			int upperLimit) {
		super(entryFactory);
	    this.boundsEnforcer = new BoundsEnforcer.Builder()
	      .withCollection(this)
	      .withUpperLimit(upperLimit)
	      .build();
	}

	public BoundedPoolingHashMap(PoolableEntryFactory<K, V> entryFactory, 
			int upperLimit, BoundsPolicy policy) {
		super(entryFactory);
	    this.boundsEnforcer = new BoundsEnforcer.Builder()
	      .withCollection(this)
	      .withUpperLimit(upperLimit)
	      .withPolicy(policy)
	      .build();
	}
	
	public BoundedPoolingHashMap(PoolableEntryFactory<K, V> entryFactory,
			int upperLimit, BoundsPolicy policy, String serviceName,  String propertyName  ) {
		super(entryFactory);
	    this.boundsEnforcer = new BoundsEnforcer.Builder()
	      .withCollection(this)
	      .withUpperLimit(upperLimit)
	      .withPolicy(policy)
	      .withServiceName(serviceName)
	      .withOverridePropertyName(propertyName)
	      .build();
	}

	public BoundedPoolingHashMap(PoolableEntryFactory<K, V> entryFactory,
			int upperLimit, String serviceName,  String propertyName ){
		super(entryFactory);
	    this.boundsEnforcer = new BoundsEnforcer.Builder()
	      .withCollection(this)
	      .withUpperLimit(upperLimit)
	      .withServiceName(serviceName)
	      .withOverridePropertyName(propertyName)
	      .build();
	}
	
	/**
	 * Replacing a present non-null value skips the check. Otherwise the entry is stored only when
	 * checkCapacity(1) returns true; if it returns false, nothing changes and null is returned.
	 */
	@Override
	public V put(K key, V value) {
		V returnValue = null;
		if (this.get(key) != null) {
			returnValue = super.put(key, value);
		}
		else if (boundsEnforcer.checkCapacity(1)) {
			returnValue = super.put(key, value);
		}
		return returnValue;
	}

	/**
	 * All or nothing: checkCapacity receives m.size(), so keys of m that are already present count
	 * toward it too. Example: a map of 3 entries, 2 of them existing keys, asks for 3 slots. If
	 * that is refused, none are stored, including the 2 replacements.
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		if (boundsEnforcer.checkCapacity(m.size())) {
			super.putAll(m);
		}
	}
	
	/**
	 * Entry count taken from PoolingHashMap's size.
	 */
	@Override
	public int getCurrentSize() {
		return this.size();
	}

	public void setNewUpperBound(int newUpperBound) {
		boundsEnforcer.setNewLimit(newUpperBound);
	}

	public void setNewPolicy(BoundsPolicy policy) {
		boundsEnforcer.setNewPolicy(policy);  
	}

	public SharedBoundsEnforcer getBoundsEnforcer() {
		return boundsEnforcer;
	}

	public void _resize(int newSize) {
	}

	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
}
