/*
 * An ArrayList whose adds first ask its own SharedBoundsEnforcer for room for one element. The
 * enforcer is made per list with this list passed in, and it applies the limit and policy that the
 * IBoundedCollection setters later change. Removal, set and other list methods are inherited
 * unchanged.
 */
package com.fenvetra.ee.util.collections.bounded;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that takes new elements only while its bounds enforcer allows them (default policy:
 * refuse silently, so add gives false).
 */
public class SharedBoundedArrayList<E> extends ArrayList<E> implements IBoundedCollection
{
    private static final long serialVersionUID = 1L;

    private final transient SharedBoundsEnforcer boundsEnforcer;

    public SharedBoundedArrayList(int upperLimit)
    {
        this(upperLimit, BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY);
    }

    public SharedBoundedArrayList(int upperLimit, BoundsPolicy policy)
    {
        // Initial capacity is the limit clamped to 0..16: a limit of 1000 starts with room for 16,
        // and a negative limit starts with 0.
        super(Math.min(Math.max(upperLimit, 0), 16));
        this.boundsEnforcer = new SharedBoundsEnforcer(this, upperLimit, policy, null, null, null);
    }

    @Override
    public boolean add(E e)
    {
        // super.add runs only when checkCapacity returns true; otherwise add returns false.
        return boundsEnforcer.checkCapacity(1) && super.add(e);
    }

    @Override
    public void add(int index, E e)
    {
        if (boundsEnforcer.checkCapacity(1))
        {
            super.add(index, e);
        }
    }

    /** Adds the elements one by one while there is room. */
    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean changed = false;
        // Going through add checks every element, so a collection larger than the room left is
        // added only in part; the result is true if any element was taken.
        for (E e : c)
        {
            changed |= add(e);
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
