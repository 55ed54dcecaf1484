package com.fenvetra.ee.util.collections;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A stack over an ArrayList (not synchronized, unlike java.util.Stack): the top is the last
 * element.
 */
public class ArrayStack<E> extends ArrayList<E>
{
    private static final long serialVersionUID = 1L;

    public ArrayStack()
    {
        super();
    }

    public ArrayStack(int initialCapacity)
    {
        super(initialCapacity);
    }

    public E push(E item)
    {
        add(item);
        return item;
    }

    /** Removes and returns the top; EmptyStackException when empty. */
    public E pop()
    {
        int n = size();
        if (n == 0)
        {
            throw new EmptyStackException();
        }
        // Removing the last element shifts nothing.
        return remove(n - 1);
    }

    /** The top without removing it; EmptyStackException when empty. */
    public E peek()
    {
        int n = size();
        if (n == 0)
        {
            throw new EmptyStackException();
        }
        return get(n - 1);
    }

    /**
     * The n-th item down from the top without removing it (0 is the top, size() - 1 the bottom);
     * EmptyStackException when there is no such item.
     */
    public E peek(int n)
    {
        // With size 3, peek(0) reads index 2 and peek(2) reads index 0. peek(3) gives index -1 and
        // throws.
        int index = size() - n - 1;
        if (n < 0 || index < 0)
        {
            throw new EmptyStackException();
        }
        return get(index);
    }

    public boolean empty()
    {
        return isEmpty();
    }
}
