/*
 * Loads a class from the bootstrap loader by reflectively invoking a ClassLoader method that the
 * caller supplies, on a fixed ClassLoader instance; BootStrapClassLoaderProxy passes itself as
 * that instance.
 */
package com.fenvetra.ee.agent.util.classloader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation to load bootstrap class by invoking a {@link ClassLoader} method
 * such as "findBootstrapClassOrNull" or "findBootstrapClass0"
 *
 *
 */
public class CommonBootstrapClassLoader implements IBootstrapClassLoader {
    private final ClassLoader instanceDelegate;
    private volatile Method findBootstrapClassMethod;

    public CommonBootstrapClassLoader(ClassLoader instanceDelegate, Method findBootstrapClassMethod) {
        this.instanceDelegate = instanceDelegate;
        this.findBootstrapClassMethod = findBootstrapClassMethod;
    }

    public Class<?> loadBootClass(String className) throws InvocationTargetException, IllegalAccessException {
        // Exceptions thrown inside the invoked method arrive wrapped in InvocationTargetException.
        // If the method returns null, null is returned here rather than an exception.
        return (Class<?>) this.findBootstrapClassMethod.invoke(this.instanceDelegate, className);
    }
}
