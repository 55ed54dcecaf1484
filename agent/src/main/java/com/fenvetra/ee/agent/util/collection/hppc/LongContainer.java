package com.fenvetra.ee.agent.util.collection.hppc;

import java.util.Iterator;

/**
 * A container of primitive longs.
 */
public interface LongContainer extends Iterable<LongCursor>
{
    /**
     * Iterators may reuse one cursor object, so copy its value before calling next again.
     */
    public Iterator<LongCursor> iterator();

    public boolean Contains(long value);

    public int Size();

    public boolean isEmpty();

    /**
     * The elements as an array, one entry per element.
     */
    public long[] ToArray();

    /** Applies the procedure to every value, and returns it. */
    public LongProcedure forEach(LongProcedure procedure);

    /** Applies the predicate to the values until it returns false, and returns it. */
    public LongPredicate forEach(LongPredicate predicate);
}
