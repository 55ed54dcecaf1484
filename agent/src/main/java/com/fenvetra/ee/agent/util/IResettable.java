package com.fenvetra.ee.agent.util;

/**
 * Something whose state can be put back to its starting point.
 */
public interface IResettable
{
    /**
     * After reset the object should behave as if newly made.
     */
    public void reset();
}
