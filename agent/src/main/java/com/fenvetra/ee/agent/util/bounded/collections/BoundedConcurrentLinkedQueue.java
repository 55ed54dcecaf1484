/*
 * ConcurrentLinkedQueue whose offer and addAll first ask a BoundsEnforcer built over this queue
 * for room. ConcurrentLinkedQueue.add delegates to offer, so add is bounded as well. A refused
 * insert stores nothing and returns false. drainTo moves at most the current upper limit of
 * elements into another collection.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> implements IBoundedCollection {

	private static final long serialVersionUID = 1L;
	
	private final BoundsEnforcer boundsEnforcer;

	public BoundedConcurrentLinkedQueue(int upperLimit) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).build();
	}
	
	public BoundedConcurrentLinkedQueue(int upperLimit, BoundsPolicy policy) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).withPolicy(policy).build();
	}
	
	public BoundedConcurrentLinkedQueue(int upperLimit, BoundsPolicy policy, String serviceName, String propertyName) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit).withPolicy(policy)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}
	
	public BoundedConcurrentLinkedQueue(int upperLimit, String serviceName, String propertyName) {
		super();
		boundsEnforcer = new BoundsEnforcer.Builder().withCollection(this).withUpperLimit(upperLimit)
				.withServiceName(serviceName).withOverridePropertyName(propertyName).build();
	}

	/**
	 * Covers add too, since ConcurrentLinkedQueue.add calls offer.
	 */
	public boolean offer(E e) {
		boolean bReturn = false;
		if (boundsEnforcer.checkCapacity(1)) {
			bReturn = super.offer(e);
		}
		
		return bReturn;
	}
	
	public boolean addAll(Collection<? extends E> c) {
		boolean bReturn = false;
		// The whole batch is checked with its size, so a refused batch adds nothing.
		if (boundsEnforcer.checkCapacity(c.size())) {
			bReturn = super.addAll(c);
		}
		return bReturn;
	}
	
	public void _resize(int newLimit) {
		//nothing special for a ConcurrentLinkedQueue
	}

	@Override
	public int getCurrentSize() {
		// ConcurrentLinkedQueue.size walks the whole queue, so each call costs time proportional
		// to its length.
		return size();
	}

	@Override
	public void setNewUpperBound(int newUpperBound) {
		boundsEnforcer.setNewLimit(newUpperBound);
	}
	
	@Override
	public void setNewPolicy(BoundsPolicy policy) {
		boundsEnforcer.setNewPolicy(policy);
	}

	public SharedBoundsEnforcer getBoundsEnforcer() {
		return boundsEnforcer;
	}

	@Override
	public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning) {
		this.boundsEnforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
	}
	
	public void drainTo(Collection<E> collection) {
    	int polled = 0;
    	E element;
    	// The counter is compared before it is incremented, and the limit is reread each time. For
    	// example, with a limit of 3 and 5 queued elements, three are moved and two remain.
    	// Draining stops early once poll returns null.
    	while (polled++ < boundsEnforcer.getUpperLimit() && ((element = this.poll()) != null)) {
    		collection.add(element);
    	}
    }
}
