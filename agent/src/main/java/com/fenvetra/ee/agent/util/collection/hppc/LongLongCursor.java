package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * The slot (index), key and value of one entry met while iterating a long to long map.
 */
public final class LongLongCursor
{
    /**
     * The hash slot of the entry, not a count of entries seen.
     */
    public int index;
    public long key;
    public long value;

    @Override
    public String toString()
    {
        return "[cursor, index: " + index + ", key: " + key + ", value: " + value + "]";
    }
}
