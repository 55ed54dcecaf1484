package com.fenvetra.ee.agent.appagent.services.objectmonitor.spi;

/**
 * The leak manager for managing addIds belonging to leaking objects
 */
public interface ILeakManager
{

    /**
     * @param addId the leaking addId
     * @return Whether they were able to register it for leaking or not “when one adds an ADD
     *         address id to the LeakingADD List.”
     */
    boolean registerLeakingObject(long addId);

    /**
     * @param addId
     * @return whether the ADD which could represent a leaking object, was removed from the list
     */
    boolean removeIfLeakObject(long addId);
}
