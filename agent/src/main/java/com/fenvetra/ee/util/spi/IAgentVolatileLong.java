package com.fenvetra.ee.util.spi;

/**
 * A volatile long. Reads and writes are atomic, the increments and decrements are not.
 */
public interface IAgentVolatileLong
{
    public long get();

    public void set(long newValue);

    /**
     * Returns the value before the increment; preIncrement returns the value after it.
     */
    public long postIncrement();

    public long preIncrement();

    public long postDecrement();

    public long preDecrement();
}
