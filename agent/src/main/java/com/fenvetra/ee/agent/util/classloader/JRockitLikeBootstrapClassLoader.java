/*
 * Loads bootstrap classes by reflectively invoking a static lookup method that the proxy finds on
 * a VM-specific class and makes accessible before building this wrapper.
 */
package com.fenvetra.ee.agent.util.classloader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation that is used to load Bootstrap class using
 * method "findBootstrapClass" of JRockit
 *
 */
public class JRockitLikeBootstrapClassLoader implements IBootstrapClassLoader {
    private volatile Method jrockitFindBootstrapClassMethod;

    public JRockitLikeBootstrapClassLoader(Method jrockitFindBootstrapClassMethod) {
        this.jrockitFindBootstrapClassMethod = jrockitFindBootstrapClassMethod;
    }

    public Class<?> loadBootClass(String className) throws InvocationTargetException, IllegalAccessException {
        // A null receiver means the Method must be static; exceptions thrown inside it arrive
        // wrapped in InvocationTargetException, which the proxy unwraps into
        // ClassNotFoundException.
        return (Class<?>) this.jrockitFindBootstrapClassMethod.invoke(null, className);
    }
}
