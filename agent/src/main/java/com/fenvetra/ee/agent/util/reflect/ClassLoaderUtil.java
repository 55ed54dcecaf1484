/*
 * Class-loading helpers: load a named class through another class's loader (using a bootstrap
 * proxy when that loader is null), test for bootstrap loading, and describe a loader's parent
 * chain as text.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class ClassLoaderUtil {


    /**
     * A null loader means cls came from the bootstrap loader; the proxy's null result becomes
     * ClassNotFoundException.
     */
    public static Class loadClass(Class cls, String name) throws ClassNotFoundException {
        ClassLoader classLoader = cls.getClassLoader();
        if (classLoader != null) {
            return classLoader.loadClass(name);
        } else {
            // not possible to load classes of the Bootstrap ClassLoader with getClassLoader().loadClass()
            Class<?> clazz = BootStrapClassLoaderProxy.getInstance().findBootstrapClassWithReflection(name);
            if (clazz == null) {
                throw new ClassNotFoundException("Unable to load class " + name + " from Bootstrap ClassLoader");
            }
            return clazz;
        }
    }

    public static boolean isBootstrapLoaded(Object object) {
        return object.getClass().getClassLoader() == null;
    }

    public static boolean isBootstrapLoaded(Class<?> clazz) {
        return clazz.getClassLoader() == null;
    }


    /**
     * classLoader must not be null. Example: an application loader whose parent is a platform
     * loader gives "\n<app> delegates to:\n<platform>".
     */
    public static String getHierarchMessage(ClassLoader classLoader, IADLogger logger) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        StringBuilder margin = new StringBuilder();
        ClassLoader currentClassLoader = classLoader;
        do {
            sb.append(currentClassLoader.toString());
            ClassLoader nextClassLoader = currentClassLoader.getParent();
            if (nextClassLoader != null) {
                sb.append(" delegates to:\n");
                margin.append("  ");
            }
            currentClassLoader = nextClassLoader;
        } while (currentClassLoader != null);

        return sb.toString();
    }
}
