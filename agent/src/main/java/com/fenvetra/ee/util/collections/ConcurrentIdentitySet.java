package com.fenvetra.ee.util.collections;

import java.util.Collections;
import java.util.Set;

/**
 * A concurrent set that compares its elements by identity (==), not equals.
 */
public class ConcurrentIdentitySet<E>
{
    /**
     * Identity comparisons mean two equal but distinct objects are both kept.
     */
    private final Set<E> set = Collections.newSetFromMap(
            new AdaptableConcurrentHashMap<E, Boolean>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS));

    /** True when this very object was not in the set. */
    public boolean add(E element)
    {
        return set.add(element);
    }

    public boolean remove(E element)
    {
        // A null element is never reported as removed, and the map is not asked.
        return element != null && set.remove(element);
    }

    public boolean contains(E element)
    {
        // A null element is never reported as contained.
        return element != null && set.contains(element);
    }

    /** A live view of the elements; its iterator never fails. */
    public Set<E> getSet()
    {
        return set;
    }

    /**
     * Gives the same count as size().
     */
    public int getSize()
    {
        return set.size();
    }

    public int size()
    {
        return set.size();
    }

    public boolean isEmpty()
    {
        return set.isEmpty();
    }

    public void clear()
    {
        set.clear();
    }

    @Override
    public String toString()
    {
        return set.toString();
    }
}
