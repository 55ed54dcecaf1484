package com.fenvetra.ee.agent.util.bounded.collections;

/**
 * Holds the one overflow handler of the agent (set by the transaction monitor once it can report
 * errors) and passes overflows to it; before that, overflows are not reported.
 */
public final class BoundsOverFlowHandlerDelegate implements IBoundsOverFlowHandler
{
    private static final BoundsOverFlowHandlerDelegate INSTANCE = new BoundsOverFlowHandlerDelegate();

    /**
     * Volatile, so a handler set on one thread is seen by collections overflowing on other
     * threads.
     */
    private volatile IBoundsOverFlowHandler handler;

    private BoundsOverFlowHandlerDelegate()
    {
    }

    public static BoundsOverFlowHandlerDelegate getInstance()
    {
        return INSTANCE;
    }

    /**
     * Null stops overflow reporting.
     */
    public void setOverFlowMonitor(IBoundsOverFlowHandler handler)
    {
        this.handler = handler;
    }

    public IBoundsOverFlowHandler getOverFlowMonitor()
    {
        return handler;
    }

    public void onCollectionOverFlow(BoundsEnforcer boundsEnforcer)
    {
        // Read once into a local, so a concurrent reset to null between the check and the call
        // cannot throw.
        IBoundsOverFlowHandler h = handler;
        if (h != null)
        {
            try
            {
                h.onCollectionOverFlow(boundsEnforcer);
            }
            catch (Throwable t)
            {
                // reporting an overflow must not fail the collection operation
            }
        }
    }
}
