package com.fenvetra.ee.agent.appagent.java9;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;

/**
 * Module operations the agent needs; a stub implementation serves JVMs without modules.
 * Modules are passed as Object so callers compile without the module types.
 */
public interface IJava9Util
{
    Object getThisModule();

    Object getBaseModule();

    Object getModuleForClass(Class<?> clazz);

    /**
     * Exports and opens the given packages of the module, each to the given modules.
     */
    boolean addExportsAndOpens(Object module, Map<String, Set<Object>> exports, Map<String, Set<Object>> opens);

    /**
     * Makes fromModule read toModule; the boolean tells whether the read edge was added.
     */
    boolean addReads(Object fromModule, Object toModule);

    Object createModuleFromClassLoader(URLClassLoader classLoader, String moduleName, String[] requiredModules,
                                       String[] exports) throws IOException, URISyntaxException;

    /**
     * Direction: the module of clazz is made to read m1.
     */
    void addReadsToClassModule(Object m1, Class<?> clazz)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * Opens pkg of the class's module to module1 only, not to every module.
     */
    void addOpensFromClass(Class<?> clazz, String pkg, Object module1)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    void addExportsFromClass(Class<?> clazz, String pkg, Object modObject)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    /**
     * Every listed package is exported from the one module.
     */
    void addExportsToAll(Object modAsObject, String[] packages);

    Object locateModuleByName(String moduleName);

    ClassLoader getPlatformClassLoader();

    String getModuleName(Object module);
}
