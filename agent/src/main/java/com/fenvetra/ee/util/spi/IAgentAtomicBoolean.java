package com.fenvetra.ee.util.spi;

/**
 * A boolean updated atomically; the method names are those of AtomicBoolean.
 */
public interface IAgentAtomicBoolean
{
    public boolean get();

    public void set(boolean newValue);

    public void lazySet(boolean newValue);

    public boolean getAndSet(boolean newValue);

    public boolean compareAndSet(boolean expect, boolean update);
}
