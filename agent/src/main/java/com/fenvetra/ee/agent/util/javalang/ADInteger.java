package com.fenvetra.ee.agent.util.javalang;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An int counter whose changes are atomic. Equal when the current values are equal; a counter
 * that is changed while it is a map key will not be found again under its old value.
 */
public final class ADInteger implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final AtomicInteger value;

    public ADInteger(int value)
    {
        this.value = new AtomicInteger(value);
    }

    public int get()
    {
        return value.get();
    }

    public void set(int newValue)
    {
        value.set(newValue);
    }

    public void increment()
    {
        // Like the other updates this wraps on overflow: Integer.MAX_VALUE plus one gives
        // Integer.MIN_VALUE.
        value.incrementAndGet();
    }

    public int incrementAndGet()
    {
        return value.incrementAndGet();
    }

    public int getAndIncrement()
    {
        return value.getAndIncrement();
    }

    public int decrementAndGet()
    {
        return value.decrementAndGet();
    }

    public int addAndGet(int delta)
    {
        return value.addAndGet(delta);
    }

    @Override
    public boolean equals(Object o)
    {
        // The two values are read one after the other, not in one atomic step, so under concurrent
        // updates the result may match neither moment.
        return o instanceof ADInteger && ((ADInteger) o).get() == get();
    }

    @Override
    public int hashCode()
    {
        // Follows the current value, so the hash changes with every update.
        return get();
    }

    @Override
    public String toString()
    {
        return Integer.toString(get());
    }
}
