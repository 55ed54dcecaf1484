package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.net.URL;

/*
 * Class is introduced for Java 1.6. The AgentClassLoader class uses it. We override the locking mechanism of a class
 * because Java7 and above use fine grained locking to load the classes now.
 */

class Pre17AgentClassLoader
        extends AgentClassLoader {
    /**
     * Both fields are tried here, whereas the 1.7+ loader lists only bootstrapClassLoader.
     */
    private static final String[] BOOT_CLASSLOADER_FIELD_NAMES = { "systemClassLoader", "bootstrapClassLoader" };

    Pre17AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent, agentInstallDir);
    }

    Pre17AgentClassLoader(URL[] urls, String agentInstallDir) {
        super(urls, agentInstallDir);
    }

    /**
     * Locks the whole loader, so only one class is loaded at a time. This avoids relying on the
     * per-name lock API that newer runtimes use.
     */
    @Override
    protected synchronized Class<?> loadClassParentLast(String className, boolean resolve) throws ClassNotFoundException {
        return loadClassInternal(className, resolve);
    }

    @Override
    protected String[] getIBMBootClassLoaderFieldNames() {
        return BOOT_CLASSLOADER_FIELD_NAMES;
    }

}
