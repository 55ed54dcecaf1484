package com.fenvetra.ee.service.analytics.common;

/**
 * This is a generic pool that takes items back.  All implementations should be thread safe.
 *
 */
public interface Pool<I>
{
    /**
     * Call after the item has been reset for taking back into the pool.
     *
     * @param item
     */
    void resetAndReturn(I item);
}
