package com.fenvetra.ee.agent.appagent.services.resources;

/**
 * This is the factory interface that can create AResource types based on a passed-in Object instance.
 */
public interface IResourceFactory
{
    /**
     * Builds the resource wrapper for the given application object.
     */
    AResource buildFromObject(Object realObject);
}
