package com.fenvetra.ee.util.collections.bounded;

/**
 * Defaults of the bounded collections.
 */
public final class BoundedCollectionLimits
{
    /** Policy of an enforcer that is given none. */
    public static final BoundsPolicy DEFAULT_BOUNDS_POLICY = BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED;

    /** Share of the upper limit at which the one-time "nearly full" warning is logged. */
    public static final double WARNING_THRESHOLD = 0.8;

    private BoundedCollectionLimits()
    {
    }
}
