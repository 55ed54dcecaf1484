package com.fenvetra.ee.agent.util.classloader;

import java.io.InputStream;

/**
 * Implementation that is used to fetch bootstrap resources from
 * bootstrapclassloader of IBM
 *
 *
 */
public class IBMBootstrapResourceLoader implements IBootstrapResourceLoader {
    /**
     * Must be non-null; the proxy only builds this wrapper when the field lookup returned a
     * loader.
     */
    private final ClassLoader bootClassLoader;

    public IBMBootstrapResourceLoader(ClassLoader bootClassLoader) {
        this.bootClassLoader = bootClassLoader;
    }

    public InputStream getBootstrapResource(String resourceName){
        // Returns null when the resource is absent.
        return this.bootClassLoader.getResourceAsStream(resourceName);
    }
}
