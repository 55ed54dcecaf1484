package com.fenvetra.ee.util.javaspecific.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A hash set that can also give back the element it holds that equals a given one
 * (getOriginalKey), for callers that keep one canonical instance per value.
 */
public class ADHashSet<E> extends AbstractSet<E> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final HashMap<E, E> map;

    public ADHashSet()
    {
        map = new HashMap<E, E>();
    }

    public ADHashSet(int initialCapacity)
    {
        map = new HashMap<E, E>(initialCapacity);
    }

    public ADHashSet(Collection<? extends E> c)
    {
        // Sized so c fits under the default 0.75 load factor without rehashing: 100 elements give
        // 100 / .75 + 1 = 134, and never less than 16.
        map = new HashMap<E, E>(Math.max(16, (int) (c.size() / .75f) + 1));
        addAll(c);
    }

    /**
     * The element of the set equal to key, or null.
     */
    public E getOriginalKey(E key)
    {
        return map.get(key);
    }

    @Override
    public boolean add(E e)
    {
        // The check keeps the first equal instance. put would replace the stored value with e, and
        // getOriginalKey would then return the newer instance.
        if (map.containsKey(e))
        {
            return false;
        }
        map.put(e, e);
        return true;
    }

    @Override
    public boolean contains(Object o)
    {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o)
    {
        // remove returns the stored value, which is null for a stored null element, so presence is
        // tested first.
        if (!map.containsKey(o))
        {
            return false;
        }
        map.remove(o);
        return true;
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    @Override
    public Iterator<E> iterator()
    {
        return map.keySet().iterator();
    }

    @Override
    public int size()
    {
        return map.size();
    }
}
