/*
 * Remembers the class loader that first loads one configured class name, so other code can reach
 * that loader later. checkClass is fed class-name and loader pairs, and the first pair whose name
 * equals the target is kept as a weak reference. getClassloader returns that reference whatever
 * name is asked for, and returns null until a match has arrived.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class InstrumentationClassLoaderProvider implements IClassLoaderProvider {
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassLoaderProvider");

    /**
     * Volatile so that a reference set on one class-loading thread is seen by other threads. Weak
     * so that holding it here does not keep the loader alive; get() on it can return null once the
     * loader is collected.
     */
    private volatile WeakReference<ClassLoader> classLoaderWeakReference;
    private final String targetClassName;

    @Inject
    public InstrumentationClassLoaderProvider(String targetClassName) {
        this.targetClassName = targetClassName;
    }


    @Override
    public WeakReference<ClassLoader> getClassloader(String className) {
        return classLoaderWeakReference;
    }

    @Override
    public void checkClass(String className, ClassLoader classLoader) {
        // Once a loader is stored, later pairs are ignored even if they match, so the first
        // matching loader wins.
        if (classLoaderWeakReference == null) {
            if (targetClassName.equals(className)) {
                logger.info("Class loader found for [" + className + "]");
                classLoaderWeakReference = new WeakReference<ClassLoader>(classLoader);
            }
        }
    }

}
