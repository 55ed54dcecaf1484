/*
 * Provides no class loaders: a lookup by class name always yields null, and class checks do
 * nothing, so the single instance holds no state.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NoopClassLoaderProvider implements IClassLoaderProvider {

    @Inject
    public NoopClassLoaderProvider() {

    }

    /**
     * Returns null itself, not a WeakReference that holds null.
     */
    @Override
    public WeakReference<ClassLoader> getClassloader(String className) {
        return null;
    }

    @Override
    public void checkClass(String className, ClassLoader classLoader) {

    }
}
