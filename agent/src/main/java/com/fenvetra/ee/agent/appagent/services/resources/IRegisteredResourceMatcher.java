package com.fenvetra.ee.agent.appagent.services.resources;

/**
 * Determines whether a given object matches a registered resource that has already been created.  Allows a comparison
 * not only based on the underlying resource object, but also on the ADResource definitions.
 */
public interface IRegisteredResourceMatcher
{
    /**
     * Determines whether the 'realObject' will be matched to the 'registeredResource'
     * @param realObject Object we are trying to match
     * @param registeredResource A created AResource instance
     * @return a boolean value indicating whether the realObject and the registeredResource are related.
     */
    boolean matches(Object realObject, AResource registeredResource);
}
