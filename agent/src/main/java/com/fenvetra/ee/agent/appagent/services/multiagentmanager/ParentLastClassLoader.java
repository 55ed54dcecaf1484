package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from its own class path before asking its parent, so each started agent gets its
 * own copy of the agent classes. JDK classes and the classes named in FORCE_DELEGATE_CLASSES (the
 * multi-agent manager's interfaces, which host and agents share) always come from the parent.
 */
public class ParentLastClassLoader extends URLClassLoader
{
    /**
     * Class name prefixes loaded by the parent only.
     */
    public static final String[] FORCE_DELEGATE_CLASSES = new String[] {
        "java.",
        "javax.",
        "jdk.",
        "sun.",
        "com.sun.",
        "com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi."
    };

    public ParentLastClassLoader(URL[] classPath, ClassLoader parent)
    {
        super(classPath, parent);
    }

    static boolean isForceDelegated(String className)
    {
        for (String prefix : FORCE_DELEGATE_CLASSES)
        {
            if (className.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // Prefix matches take the standard parent-first path, so JDK and SPI types resolve to one
        // Class object that host and every agent share.
        if (isForceDelegated(name))
        {
            return super.loadClass(name, resolve);
        }
        // The same per-name lock the standard loader uses, so two threads loading one name cannot
        // both define it in this loader.
        synchronized (getClassLoadingLock(name))
        {
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                try
                {
                    c = findClass(name);
                }
                catch (ClassNotFoundException notHere)
                {
                    // Reached only when this loader's own class path lacks the class; with no
                    // parent, the system loader answers.
                    c = getParent() != null ? getParent().loadClass(name) : findSystemClass(name);
                }
            }
            if (resolve)
            {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name)
    {
        // Resources are also looked up child-first, matching how classes are loaded.
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
