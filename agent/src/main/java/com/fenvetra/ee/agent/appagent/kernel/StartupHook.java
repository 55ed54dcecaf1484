package com.fenvetra.ee.agent.appagent.kernel;

/**
 * The point at which the agent, once it knows its install layout and before it sets up logging
 * and starts its kernel, delivers its startup callback. Nothing registers a callback, so the
 * delivery does nothing.
 */
public final class StartupHook
{
    /**
     * Cannot be instantiated from outside; only the static deliverCallBack is meant to be used.
     */
    private StartupHook()
    {
    }

    public static void deliverCallBack()
    {
    }
}
