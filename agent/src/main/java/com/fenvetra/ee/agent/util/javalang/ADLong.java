package com.fenvetra.ee.agent.util.javalang;

import java.io.Serializable;

/**
 * An immutable long for use as a map key or value; equal when the values are equal.
 */
public final class ADLong implements Serializable, Comparable<ADLong>
{
    private static final long serialVersionUID = 1L;

    private final long value;

    public ADLong(long value)
    {
        this.value = value;
    }

    /** The value boxed (callers unbox it or call longValue on it). */
    public Long get()
    {
        return Long.valueOf(value);
    }

    public long longValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ADLong && ((ADLong) o).value == value;
    }

    @Override
    public int hashCode()
    {
        // Same hash as Long.hashCode: 1L << 32 hashes to 1, and -1 hashes to 0.
        return (int) (value ^ (value >>> 32));
    }

    public int compareTo(ADLong o)
    {
        // Orders by numeric value; a null argument throws NullPointerException.
        return Long.compare(value, o.value);
    }

    @Override
    public String toString()
    {
        return Long.toString(value);
    }
}
