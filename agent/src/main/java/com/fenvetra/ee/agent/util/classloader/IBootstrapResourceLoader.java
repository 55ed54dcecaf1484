package com.fenvetra.ee.agent.util.classloader;

import java.io.InputStream;

/**
 * The interface is used to fetch the Bootstrap resources
 *
 *
 */
public interface IBootstrapResourceLoader {
    /**
     * Returns null when the resource is absent.
     */
    public InputStream getBootstrapResource(String resourceName) throws Exception;
}
