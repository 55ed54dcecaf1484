package com.fenvetra.ee.agent.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A fixed number of slots, each holding one thread's value, chosen by thread id. A slot belongs to
 * the thread that set it last: get gives null for another thread (or when that thread was
 * collected), so a value is a cache entry that another thread of the same slot can replace.
 */
public class ThreadArrayContainer<T>
{
    private static final class Slot<T>
    {
        final WeakReference<Thread> owner;
        final T value;

        Slot(Thread owner, T value)
        {
            this.owner = new WeakReference<Thread>(owner);
            this.value = value;
        }
    }

    private final Class<T> elementType;
    private final AtomicReferenceArray<Slot<T>> slots;

    public ThreadArrayContainer(Class<T> elementType, int size)
    {
        this.elementType = elementType;
        // There is at least one slot, so the modulo in index never divides by zero.
        this.slots = new AtomicReferenceArray<Slot<T>>(Math.max(1, size));
    }

    public Class<T> getElementType()
    {
        return elementType;
    }

    private int index(Thread t)
    {
        // Threads whose ids differ by a multiple of the size share a slot; with size 8, ids 3 and
        // 11 both map to slot 3.
        return (int) (Math.abs(t.getId()) % slots.length());
    }

    public T get(Thread t)
    {
        Slot<T> s = slots.get(index(t));
        // The identity check on the weak owner stops a thread from reading a value another thread
        // set in the same slot.
        return s != null && s.owner.get() == t ? s.value : null;
    }

    public void set(Thread t, T value)
    {
        // Setting null empties the slot even when another thread owns it. Because the owner is
        // held weakly, the slot does not keep the thread alive.
        slots.set(index(t), value == null ? null : new Slot<T>(t, value));
    }

    public void clear()
    {
        for (int i = 0; i < slots.length(); i++)
        {
            slots.set(i, null);
        }
    }
}
