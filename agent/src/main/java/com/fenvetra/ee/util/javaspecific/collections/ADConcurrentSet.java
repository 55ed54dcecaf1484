package com.fenvetra.ee.util.javaspecific.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent set (the key set of a ConcurrentHashMap): no nulls, iterators never fail and see
 * the set as it is while they run.
 */
public class ADConcurrentSet<T> extends AbstractSet<T>
{
    private final Set<T> set;

    public ADConcurrentSet()
    {
        set = ConcurrentHashMap.newKeySet();
    }

    public ADConcurrentSet(int initialCapacity)
    {
        set = ConcurrentHashMap.newKeySet(initialCapacity);
    }

    public ADConcurrentSet(Collection<? extends T> c)
    {
        this();
        // addAll adds one element at a time, so a null in c throws after the elements before it
        // were already added.
        addAll(c);
    }

    /** True when the item was not in the set yet. */
    @Override
    public boolean add(T item)
    {
        // Null is not checked here, so adding null throws NullPointerException from the map.
        return set.add(item);
    }

    @Override
    public boolean contains(Object item)
    {
        // ConcurrentHashMap throws NullPointerException on a null lookup, so null is answered with
        // false here instead.
        return item != null && set.contains(item);
    }

    public boolean containsKey(Object item)
    {
        return contains(item);
    }

    @Override
    public boolean remove(Object item)
    {
        // Same as contains: removing null returns false rather than throwing.
        return item != null && set.remove(item);
    }

    @Override
    public void clear()
    {
        set.clear();
    }

    @Override
    public int size()
    {
        return set.size();
    }

    @Override
    public boolean isEmpty()
    {
        return set.isEmpty();
    }

    @Override
    public Iterator<T> iterator()
    {
        return set.iterator();
    }

    public ADIterator<T> itemsIterator()
    {
        return new ADIterator<T>(set.iterator());
    }

    public ADIterator<T> keySetIterator()
    {
        return itemsIterator();
    }

    /** This set, as a plain Set. */
    public Set<T> getProperSet()
    {
        // This returns the wrapper, not the backing set, so callers keep the null handling of
        // contains and remove.
        return this;
    }

    public Set<T> keySet()
    {
        return this;
    }
}
