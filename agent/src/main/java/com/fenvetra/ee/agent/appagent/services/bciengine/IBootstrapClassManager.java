package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Interface for classes that need to know which classes have been loaded
 * by the bootstrap classloader.
 */
public interface IBootstrapClassManager
{
    /**
     * Looks up a class among those already loaded by the bootstrap loader, throwing when it is not
     * loaded.
     */
    Class<?> getBootstrapClassIfLoaded( String className ) throws ClassNotFoundException;
}
