/*
 * Finds a bootstrap resource by reflectively calling a static method that maps a resource name to
 * a URL, then opens that URL as a stream.
 */
package com.fenvetra.ee.agent.util.classloader;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Implementation that is used to fetch bootstrap resources using method
 * "getBootstrapResource" of {@link ClassLoader}
 *
 *
 */
public class CommonBootstrapResourceLoader implements IBootstrapResourceLoader {
    private volatile Method getBootstrapResourceMethod;

    public CommonBootstrapResourceLoader(Method getBootstrapResourceMethod) {
        this.getBootstrapResourceMethod = getBootstrapResourceMethod;
    }

    public InputStream getBootstrapResource(String resourceName) throws Exception {
        // The receiver is null, so the supplied Method must be static; access or argument failures
        // come out of invoke as exceptions.
        URL url = (URL) this.getBootstrapResourceMethod.invoke(null, resourceName);
        if (url != null) {
            return url.openStream();
        }
        // No URL means the resource is absent; the caller gets null, not an exception.
        return null;
    }
}
