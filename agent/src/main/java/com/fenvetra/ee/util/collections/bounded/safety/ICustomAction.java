package com.fenvetra.ee.util.collections.bounded.safety;

import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;

/**
 * What a bounded collection under CALL_ACTION_IF_BOUND_EXCEEDED does when it is full. The
 * collection may be null when the bound belongs to something that is not a collection (a
 * scheduler queue).
 */
public interface ICustomAction
{
    /**
     * Called for each refused element, on the thread that was adding it.
     */
    public void aboveCapacity(IBoundedCollection collection);

    public boolean isBarrierRaised();

    public void reset();
}
