/*
 * Declares an int with atomic updates; the getAndX methods return the value before the change, the
 * XAndGet methods the value after it.
 */
package com.fenvetra.ee.util.spi;

/**
 * An int updated atomically; the method names are those of AtomicInteger.
 */
public interface IAgentAtomicInteger
{
    public int get();

    public void set(int newValue);

    public void lazySet(int newValue);

    public int getAndSet(int newValue);

    public boolean compareAndSet(int expect, int update);

    public int getAndIncrement();

    public int getAndDecrement();

    public int getAndAdd(int delta);

    public int incrementAndGet();

    public int decrementAndGet();

    public int addAndGet(int delta);

    public int intValue();

    public long longValue();
}
