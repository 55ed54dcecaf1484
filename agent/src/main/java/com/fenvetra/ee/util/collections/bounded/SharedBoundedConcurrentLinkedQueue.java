/*
 * Caps a ConcurrentLinkedQueue with a SharedBoundsEnforcer made in the constructor. add and addAll
 * both go through offer, which asks the enforcer for room for one more element before appending.
 */
package com.fenvetra.ee.util.collections.bounded;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A concurrent queue that takes a new element only while its bounds enforcer allows one more
 * (default policy: refuse silently, so offer gives false).
 */
public class SharedBoundedConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> implements IBoundedCollection
{
    private static final long serialVersionUID = 1L;

    private final transient SharedBoundsEnforcer boundsEnforcer;

    public SharedBoundedConcurrentLinkedQueue(int upperLimit)
    {
        this(upperLimit, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
    }

    public SharedBoundedConcurrentLinkedQueue(int upperLimit, BoundsPolicy policy)
    {
        this.boundsEnforcer = new SharedBoundsEnforcer(this, upperLimit, policy, null, null, null);
    }

    @Override
    public boolean offer(E e)
    {
        // The && short-circuits, so nothing is appended when checkCapacity(1) refuses. Under the
        // warn policy the queue can grow past its limit, and under the exception policy the
        // RuntimeException leaves here.
        return boundsEnforcer.checkCapacity(1) && super.offer(e);
    }

    @Override
    public boolean add(E e)
    {
        return offer(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean changed = false;
        for (E e : c)
        {
            // Each element is checked on its own. With limit 10, size 8 and the silent default,
            // adding five elements stores two and returns true.
            changed |= offer(e);
        }
        return changed;
    }

    public int getCurrentSize()
    {
        return size();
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
