package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Breakers by transformation id. A thrown breaker switches off the interceptors of that
 * transformation where the instrumented code cannot be retransformed away; the delegators check
 * the shared array on every call.
 */
public class BreakTracker
{
    /**
     * Transformation ids at or above this are never tracked.
     */
    public static final int MAX_TRACKED_TRANSFORMATION_ID = 5000;

    /**
     * Static, so every tracker and the delegators holding the array share one set of breakers.
     */
    private static final boolean[] breakers = new boolean[MAX_TRACKED_TRANSFORMATION_ID];

    public static boolean[] getBreakerArray()
    {
        // The live array, not a copy, so callers see breakers as they are thrown.
        return breakers;
    }

    public boolean isDisabled(int transformationId)
    {
        // Ids out of range are never reported as disabled.
        return inRange(transformationId) && breakers[transformationId];
    }

    public void throwBreaker(int transformationId)
    {
        // Out-of-range ids are ignored, so their interceptors cannot be broken.
        if (inRange(transformationId))
        {
            breakers[transformationId] = true;
        }
    }

    public void reset()
    {
        for (int i = 0; i < breakers.length; i++)
        {
            breakers[i] = false;
        }
    }

    /**
     * The transaction monitor is switched off as a whole, so the per-transformation breakers are
     * cleared and start fresh when it comes back.
     */
    public void onTransactionMonitorHotDisable()
    {
        reset();
    }

    private static boolean inRange(int transformationId)
    {
        return transformationId >= 0 && transformationId < MAX_TRACKED_TRANSFORMATION_ID;
    }
}
