/*
 * LinkedList that also carries ILinkedList, adding no behaviour; both constructors just delegate
 * to LinkedList.
 */
package com.fenvetra.ee.util.collections;

import java.util.Collection;
import java.util.LinkedList;

/**
 * ILinkedList over java.util.LinkedList.
 */
public class LinkedListImpl<E> extends LinkedList<E> implements ILinkedList<E>
{
    private static final long serialVersionUID = 1L;

    public LinkedListImpl()
    {
        super();
    }

    public LinkedListImpl(Collection<? extends E> c)
    {
        super(c);
    }
}
