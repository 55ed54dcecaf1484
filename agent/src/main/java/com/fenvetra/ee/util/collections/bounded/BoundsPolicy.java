package com.fenvetra.ee.util.collections.bounded;

/**
 * What a bounded collection does with an element that would take it past its upper limit.
 */
public enum BoundsPolicy
{
    /** Refuse the element without a word. */
    SILENT_FAIL_BOUND_EXCEEDED,
    /** Take the element anyway and log a warning (once per enforcer). */
    WARN_IF_BOUND_EXCEEDED,
    /** Refuse the element with a RuntimeException whose cause is a BoundsExceededException. */
    EXCEPTION_IF_BOUND_EXCEEDED,
    /** Refuse the element and tell the enforcer's ICustomAction. */
    CALL_ACTION_IF_BOUND_EXCEEDED;

    /**
     * The policy named by s (case-insensitive), or defaultPolicy.
     */
    public static BoundsPolicy fromString(String s, BoundsPolicy defaultPolicy)
    {
        if (s != null)
        {
            // Spaces around the name are ignored, so " warn_if_bound_exceeded " still matches.
            String t = s.trim();
            for (BoundsPolicy p : values())
            {
                if (p.name().equalsIgnoreCase(t))
                {
                    return p;
                }
            }
        }
        // Null, blank or unknown names give defaultPolicy, which may itself be null.
        return defaultPolicy;
    }
}
