/*
 * Decides whether a class-loader class is, or extends, one of a configured set of loader class
 * names. The names are read once, when this class is initialized, from a system property holding a
 * semicolon-separated list, with one built-in default name.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.system.SystemUtils;

public class ASURLClassLoaders {
    private static final String AS_URL_CLASS_LOADER_CLASSNAME_PROP = "appdynamics.asurl.class.loader.classname";
    private static final String AS_URL_CLASS_LOADER_CLASSNAME_DEFAULT = "com.sun.enterprise.loader.ASURLClassLoader";

    private static final String[] asURLClassLoaderClassNames = getASURLClassLoaderClassNames();

    private static String[] getASURLClassLoaderClassNames() {
        String asURLClassLoaderClassNames = SystemUtils.getProperty(AS_URL_CLASS_LOADER_CLASSNAME_PROP, AS_URL_CLASS_LOADER_CLASSNAME_DEFAULT);

        // A value of "a.B;c.D" yields {"a.B", "c.D"}, and a value with no semicolon yields a
        // one-element array.
        return asURLClassLoaderClassNames.split(";");
    }

    /**
     * Compares the exact class name against every configured name first, then recurses up the
     * superclass chain until one matches or getSuperclass returns null at the root.
     */
    public static boolean isASURLClassLoader(Class<?> classLoaderClass) {
        boolean bReturn = false;
        String classLoaderClassName = classLoaderClass.getName();
        for (String nextASURLClassLoaderClassName : asURLClassLoaderClassNames) {
            if (classLoaderClassName.equals(nextASURLClassLoaderClassName)) {
                bReturn = true;
                break;
            }
        }

        if (!bReturn) {
            Class<?> classLoaderSuperClass = classLoaderClass.getSuperclass();
            if (classLoaderSuperClass != null) {
                bReturn = isASURLClassLoader(classLoaderSuperClass);
            }
        }
        return bReturn;
    }
}
