package com.fenvetra.ee.util.collections;

/**
 * An element of a circular queue whose slots are reused: adding an element copies its state into
 * the slot's element instead of storing the new object.
 */
public interface ICircularQueueElement
{
    /**
     * Copies copyFrom's state into this object, which stays in the slot.
     */
    public void copy(ICircularQueueElement copyFrom);
}
