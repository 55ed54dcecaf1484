package com.fenvetra.ee.agent.appagent.kernel.classloader;

import java.lang.reflect.Method;
import java.net.URL;

/*
 * Class is introduced for Java 1.7 or later. The AgentClassLoader class uses it. 
 * We override the locking mechanism of a class because Java7 and above use fine grained locking 
 * to load the classes now. 
 * 
 */

public class Post17AgentClassLoader
        extends AgentClassLoader {
    /**
     * Only one field name is listed here, whereas the pre-1.7 loader also checks
     * systemClassLoader.
     */
    private static final String[] BOOT_CLASSLOADER_FIELD_NAMES = {"bootstrapClassLoader"};
    private Method getClassLoadingLockMethod;

    static {
        // Runs the registration method once per class initialisation; a failure is printed and the
        // loader is still usable, just without registration.
        Method method = getRegistrationMethod();
        if (method != null) {
            try {
                method.invoke(null); // static method
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    Post17AgentClassLoader(URL[] urls, ClassLoader parent, String agentInstallDir) {
        super(urls, parent, agentInstallDir);
    }

    Post17AgentClassLoader(URL[] urls, String agentInstallDir) {
        super(urls, agentInstallDir);
    }

    /**
     * Locks per class name rather than on the whole loader, so loads of different classes can run
     * in parallel.
     */
    @Override
    protected Class<?> loadClassParentLast(String className, boolean resolve) throws ClassNotFoundException {
        Class<?> returnClass = null;
        // Must be obtained before entering the block; a failure surfaces as
        // ClassNotFoundException, not as an unsynchronised load.
        Object classLoadingLock = adGetClassLoadingLock(className);
        synchronized (classLoadingLock) {
            returnClass = loadClassInternal(className, resolve);
        }
        return returnClass;
    }

    /**
     * Return the lock for class loading from the <code>ClassLoader</code> object.
     *
     * @param className The class name
     * @return returns the object that is the locking for the given class in this class loader
     * @throws ClassNotFoundException If the class loading lock cannot be obtained.
     */
    Object adGetClassLoadingLock(String className) throws ClassNotFoundException {
        Object returnObject = null;
        try {
            // The Method is looked up lazily and published only after setAccessible succeeds. A
            // race between threads just repeats the lookup.
            if (getClassLoadingLockMethod == null) {
                Method newGetClassLoadingLockMethod = ClassLoader.class.getDeclaredMethod("getClassLoadingLock", String.class);
                newGetClassLoadingLockMethod.setAccessible(true);
                getClassLoadingLockMethod = newGetClassLoadingLockMethod;
            }
            // ClassLoader.getClassLoadingLock returns a per-name lock only when the loader is
            // registered as parallel capable, and otherwise returns the loader itself.
            returnObject = getClassLoadingLockMethod.invoke(this, className);
        } catch (Throwable t) {
            logger.warn("Exception caught : " + t.toString() + " attempting to obtain class loading lock for class " + className, t);
            // Any reflective failure, including module access denial, is turned into
            // ClassNotFoundException so callers see an ordinary load failure.
            throw new ClassNotFoundException("Cannot load class " + className + " because unable to obtain class loading lock", t);
        }
        return returnObject;
    }

    @Override
    protected String[] getIBMBootClassLoaderFieldNames() {
        return BOOT_CLASSLOADER_FIELD_NAMES;
    }
}
