package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.ref.WeakReference;

public interface IClassLoaderProvider
{
    /**
     * Loaders are returned inside a WeakReference, so the holder does not keep them alive and
     * callers must expect get() to return null.
     */
    public WeakReference<ClassLoader> getClassloader(String className);
    
    public void checkClass(String className, ClassLoader loader);

}
