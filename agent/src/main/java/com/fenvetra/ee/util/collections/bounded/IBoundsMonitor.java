package com.fenvetra.ee.util.collections.bounded;

/**
 * Told about every bounded collection made, to watch their sizes.
 */
public interface IBoundsMonitor
{
    /**
     * Called from the enforcer's constructor, which swallows anything thrown here.
     */
    public void registerCollection(SharedBoundsEnforcer boundsEnforcer);
}
