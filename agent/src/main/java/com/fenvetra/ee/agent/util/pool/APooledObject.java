/*
 * Tracks whether an object is handed out or pooled; release runs the subclass reset before marking
 * it pooled.
 */
package com.fenvetra.ee.agent.util.pool;

public abstract class APooledObject implements IPooledObject
{
    private static final int IN_USE = 1;
    private static final int IN_POOL = 2;

    /**
     * Starts at 0, so the object is neither in use nor pooled.
     */
    private int state;

    public boolean isInUse()
    {
        return state == IN_USE;
    }

    public boolean isInPool()
    {
        return state == IN_POOL;
    }

    public void release()
    {
        reset();
        // Mark as returned to the pool
        state = IN_POOL;
    }

    public void acquire()
    {
        state = IN_USE;
    }

    public abstract void reset();
}
