package com.fenvetra.ee.agent.util.classloader;

import java.lang.reflect.InvocationTargetException;

/**
 * Interface to be implemented to load bootstrap class
 *
 *
 */
public interface IBootstrapClassLoader {
    /**
     * Implementations may throw InvocationTargetException from reflective calls; the proxy unwraps
     * its cause.
     */
    public Class<?> loadBootClass(String className) throws InvocationTargetException, IllegalAccessException,
        ClassNotFoundException;
}
