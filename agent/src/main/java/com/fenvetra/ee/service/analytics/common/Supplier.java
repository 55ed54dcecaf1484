package com.fenvetra.ee.service.analytics.common;

/**
 * This is a generic provider class.  Implementations of this may need to be thread safe, but that is not a requirement.
 *
 */
public interface Supplier<I>
{
    /**
     * Call to get an item.
     *
     * @return
     */
    I get();
}
