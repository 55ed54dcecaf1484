/*
 * A double read and updated atomically by keeping its raw bit pattern in an AtomicLong and
 * converting on every access. The arithmetic updates loop on compare-and-set until no other thread
 * has changed the bits between their read and their write.
 */
package com.fenvetra.ee.util.javaspecific.atomic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A double updated atomically, kept as the bits of a long.
 */
public class AgentAtomicDoubleImpl extends Number
{
    private static final long serialVersionUID = 1L;

    /**
     * Holds Double.doubleToRawLongBits of the value; raw bits keep each NaN payload as it is.
     */
    private final AtomicLong bits;

    public AgentAtomicDoubleImpl()
    {
        this(0.0);
    }

    public AgentAtomicDoubleImpl(double initialValue)
    {
        bits = new AtomicLong(Double.doubleToRawLongBits(initialValue));
    }

    public double get()
    {
        return Double.longBitsToDouble(bits.get());
    }

    public void set(double value)
    {
        bits.set(Double.doubleToRawLongBits(value));
    }

    public double getAndSet(double value)
    {
        return Double.longBitsToDouble(bits.getAndSet(Double.doubleToRawLongBits(value)));
    }

    /** Compares the bit patterns, so 0.0 and -0.0 differ and NaN equals NaN. */
    public boolean compareAndSet(double expect, double update)
    {
        return bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
    }

    /**
     * Retries whenever another thread changed the bits after the read; for example, value 1.5 with
     * delta 2.0 stores and returns 3.5.
     */
    public double addAndGet(double delta)
    {
        for (;;)
        {
            long current = bits.get();
            double next = Double.longBitsToDouble(current) + delta;
            if (bits.compareAndSet(current, Double.doubleToRawLongBits(next)))
            {
                return next;
            }
        }
    }

    /**
     * Same retry loop as addAndGet, but returns the value before the add: 1.5 with delta 2.0
     * returns 1.5 and leaves 3.5.
     */
    public double getAndAdd(double delta)
    {
        for (;;)
        {
            long current = bits.get();
            double prev = Double.longBitsToDouble(current);
            if (bits.compareAndSet(current, Double.doubleToRawLongBits(prev + delta)))
            {
                return prev;
            }
        }
    }

    /**
     * The narrowing casts follow Java's rules: fractions are truncated toward zero, and NaN gives
     * 0.
     */
    @Override
    public int intValue()
    {
        return (int) get();
    }

    @Override
    public long longValue()
    {
        return (long) get();
    }

    @Override
    public float floatValue()
    {
        return (float) get();
    }

    @Override
    public double doubleValue()
    {
        return get();
    }

    @Override
    public String toString()
    {
        return Double.toString(get());
    }
}
