/*
 * Loads bootstrap classes by delegating to a ClassLoader object that the caller supplies; the
 * proxy reads one from a static field of ClassLoader.
 */
package com.fenvetra.ee.agent.util.classloader;

import java.lang.reflect.InvocationTargetException;

/**
 * Implementation that is used to load bootstrap class from
 * bootstrapclassloader of IBM
 *
 */
public class IBMLikeBootstrapClassLoader implements IBootstrapClassLoader {
    private volatile ClassLoader bootClassLoader;

    public IBMLikeBootstrapClassLoader(ClassLoader bootClassLoader) {
        this.bootClassLoader = bootClassLoader;
    }

    public Class<?> loadBootClass(String className) throws InvocationTargetException, IllegalAccessException,
        ClassNotFoundException {
        // A ClassNotFoundException from the delegate propagates unchanged, and the proxy rethrows
        // it as is.
        return (Class<?>) this.bootClassLoader.loadClass(className);
    }
}
