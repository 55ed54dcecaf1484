/*
 * ArrayList whose add and addAll overloads first ask a BoundsEnforcer, built over this list,
 * whether there is room for the elements about to be added. When the enforcer refuses, nothing is
 * stored and the boolean forms return false. The constructors differ only in initial capacity,
 * policy, service name and override property name passed to the builder. The enforcer reads the
 * size back through getCurrentSize, and limit and policy changes are forwarded to it.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Size-limited <code>ArrayList</code> that controls the size of the underlying collection
 * by placing constraints on the add and addAll methods.
 *
 */
public class BoundedArrayList<E> extends ArrayList<E> implements IBoundedCollection {

	private static final long serialVersionUID = 1L;
	
	private final BoundsEnforcer boundsEnforcer;
	
	public BoundedArrayList(int initialCapacity, int upperLimit) {
		super(initialCapacity);
		// The builder receives this before the constructor returns, so the enforcer can call
		// getCurrentSize on the list.
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).build();
	}
	
	public BoundedArrayList(int upperLimit, BoundsPolicy policy) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).withPolicy(policy).build();		
	}
	
	public BoundedArrayList(int initialCapacity, int upperLimit, BoundsPolicy policy, String serviceName, String propertyName) {
		super(initialCapacity);
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).withPolicy(policy)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}
	
	public BoundedArrayList(int upperLimit, BoundsPolicy policy, String serviceName, String propertyName) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).withPolicy(policy)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}
	
	public BoundedArrayList(int upperLimit, String serviceName, String propertyName) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}
	
	public BoundedArrayList(int initialCapacity, int upperLimit, String serviceName, String propertyName) {
		super(initialCapacity);
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}
		
	/**
	 * Left empty because an ArrayList grows on its own, so a new limit needs no reallocation.
	 */
	public void _resize(int newLimit) {
		//nothing special for an ArrayList
	}


	public boolean add(E e) {
		boolean bReturn = false;
		// A refused check leaves the list unchanged and returns false.
		if (boundsEnforcer.checkCapacity(1)) {
			bReturn = super.add(e);
		}
		return bReturn;
	}


	/**
	 * The method returns void, so a refused insert at an index is silent to the caller.
	 */
	public void add(int index, E element) {
		if(boundsEnforcer.checkCapacity(1)) {
			super.add(index, element);
		}			
	}


	public boolean addAll(int index, Collection<? extends E> c) {
		boolean bReturn = false;
		// The whole batch is checked at once. For example, adding 5 elements asks
		// checkCapacity(5), and on refusal none of them is added, never a partial batch.
		if (boundsEnforcer.checkCapacity(c.size())) {
			bReturn = super.addAll(index, c);
		}
		return bReturn;
	}


	public boolean addAll(Collection<? extends E> c) {
		boolean bReturn = false;
		if (boundsEnforcer.checkCapacity(c.size())) {
			bReturn = super.addAll(c);
		}
		return bReturn;
	}
	
	@Override
	public int getCurrentSize() {
		// This is the count the enforcer and BoundedCollectionMonitor read.
		return size();
	}
	
	@Override
	public void setNewUpperBound(int newUpperBound) {
		boundsEnforcer.setNewLimit(newUpperBound);
	}
	
	public void setNewPolicy(BoundsPolicy policy) {
		boundsEnforcer.setNewPolicy(policy);
	}
	
	/**
	 * Exposed as the shared interface so callers outside this package can use it.
	 */
	public SharedBoundsEnforcer getBoundsEnforcer() {
		return boundsEnforcer;
	}	

	@Override
	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
}
