package com.fenvetra.ee.util.spi;

/**
 * A reference updated atomically; the method names are those of AtomicReference.
 */
public interface IAgentAtomicReference<V>
{
    public V get();

    public void set(V newValue);

    public void lazySet(V newValue);

    public V getAndSet(V newValue);

    /**
     * As on AtomicReference, expect is compared by identity, not equals.
     */
    public boolean compareAndSet(V expect, V update);
}
