package com.fenvetra.ee.util.javaspecific.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list meant for immutable elements, which may therefore be shared between copies of the list
 * without copying them.
 */
public class ADImmutableObjectList<E> extends ArrayList<E>
{
    private static final long serialVersionUID = 1L;

    public ADImmutableObjectList()
    {
        super();
    }

    public ADImmutableObjectList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public ADImmutableObjectList(Collection<? extends E> c)
    {
        // Only references are copied. Both lists hold the same element objects.
        super(c);
    }
}
