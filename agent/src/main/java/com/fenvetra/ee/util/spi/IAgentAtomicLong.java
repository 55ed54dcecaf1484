package com.fenvetra.ee.util.spi;

/**
 * A long updated atomically; the method names are those of AtomicLong.
 */
public interface IAgentAtomicLong
{
    public long get();

    public void set(long newValue);

    /**
     * As on AtomicLong, lazySet is a weaker write than set: other threads may see the new value
     * later.
     */
    public void lazySet(long newValue);

    public long getAndSet(long newValue);

    public boolean compareAndSet(long expect, long update);

    public long getAndIncrement();

    public long getAndDecrement();

    public long getAndAdd(long delta);

    public long incrementAndGet();

    public long decrementAndGet();

    public long addAndGet(long delta);

    /**
     * Subtracts decrementValue and returns the new value.
     */
    public long decrementValueAndGet(long decrementValue);

    public int intValue();

    public long longValue();
}
