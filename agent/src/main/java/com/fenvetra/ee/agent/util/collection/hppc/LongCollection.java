package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * A changeable container of longs. The removal methods return the number of elements removed.
 */
public interface LongCollection extends LongContainer
{
    /**
     * Removes every element equal to value and returns how many went.
     */
    public int removeAllOccurrences(long value);

    public int removeAll(LongLookupContainer c);

    public int removeAll(LongPredicate predicate);

    public int retainAll(LongLookupContainer c);

    public int retainAll(LongPredicate predicate);

    public void clear();
}
