package com.fenvetra.ee.util.javaspecific.collections;

import java.util.Iterator;

/**
 * An iterator over the agent's collections (their keySetIterator, valuesIterator and
 * itemsIterator), or over any Iterable or Iterator given to it.
 */
public class ADIterator<T> implements Iterator<T>
{
    private final Iterator<T> delegate;

    public ADIterator(Iterable<T> iterable)
    {
        // The iterator is taken once, here, and a null iterable fails now rather than on first
        // use.
        this.delegate = iterable.iterator();
    }

    public ADIterator(Iterator<T> iterator)
    {
        this.delegate = iterator;
    }

    public boolean hasNext()
    {
        return delegate.hasNext();
    }

    public T next()
    {
        return delegate.next();
    }

    public void remove()
    {
        // Removal works only as far as the wrapped iterator supports it.
        delegate.remove();
    }
}
