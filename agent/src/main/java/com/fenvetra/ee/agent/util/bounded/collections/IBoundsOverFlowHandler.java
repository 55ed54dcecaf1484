package com.fenvetra.ee.agent.util.bounded.collections;

/**
 * Told when a bounded collection goes past its limit.
 */
public interface IBoundsOverFlowHandler
{
    /**
     * Called through the delegate, which swallows anything this throws.
     */
    public void onCollectionOverFlow(BoundsEnforcer boundsEnforcer);
}
