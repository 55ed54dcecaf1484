package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * The position (index) and value of one element met while iterating a long container. Iterators
 * may hand out the same cursor for each element, so keep the value, not the cursor.
 */
public final class LongCursor
{
    /**
     * The position in the backing array; for a map's key view, the hash slot.
     */
    public int index;
    public long value;

    @Override
    public String toString()
    {
        return "[cursor, index: " + index + ", value: " + value + "]";
    }
}
