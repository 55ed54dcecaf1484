package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * A test on a long value; as a forEach argument, returning false stops the iteration.
 */
public interface LongPredicate
{
    /**
     * In removeAll, returning true removes the value.
     */
    public boolean apply(long value);
}
