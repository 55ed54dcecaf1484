package com.fenvetra.ee.agent.resolver;

/**
 * Finds how to reach the controller. Resolvers run in turn until one succeeds; one that finds
 * only some fields keeps them in a memento that later resolvers complete.
 */
public interface IControllerInfoResolver extends Runnable
{
    String getName();

    ControllerInfo getControllerHostInfo();

    ControllerInfo.ControllerInfoMemento getControllerInfoMemento();

    /**
     * True when {@link #run()} may take long and should run on its own thread.
     */
    boolean resolveAsync();

    boolean resolutionSucceeded();

    /**
     * True when some fields were found but not all. Those fields are kept in the memento for later
     * resolvers.
     */
    boolean resolutionPartiallyCompleted();

    void cancelResolution();

    void cleanUpAfterRun();
}
