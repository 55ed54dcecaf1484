package com.fenvetra.ee.agent.util.collection.hppc;

/**
 * Called with each value of a container.
 */
public interface LongProcedure
{
    /**
     * Its result is ignored; forEach returns the procedure so any gathered state can be read.
     */
    public void apply(long value);
}
