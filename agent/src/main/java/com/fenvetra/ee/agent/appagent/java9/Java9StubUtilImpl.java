/*
 * A no-op IJava9Util chosen by Java9Module below Java 9. Every lookup returns null, every boolean
 * operation returns false and every void operation does nothing, and none of the declared checked
 * exceptions is ever thrown. Callers must accept these values, as Java9PermissionObtainer does by
 * stopping when the module is null.
 */
package com.fenvetra.ee.agent.appagent.java9;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class Java9StubUtilImpl implements IJava9Util {

    /**
     * No-op implementation used below Java 9.
     * All methods in this class do nothing.
     */
    @Inject
    public Java9StubUtilImpl() {

    }

    @Override
    public Object getThisModule() {
        return null;
    }


    @Override
    public Object getBaseModule() {
        return null;
    }


    @Override
    public Object getModuleForClass(Class<?> clazz) {
        // A null module here makes Java9PermissionObtainer.getAccessToClass return before it
        // touches its map.
        return null;
    }


    @Override
    public boolean addExportsAndOpens(Object module, Map<String, Set<Object>> exports, Map<String, Set<Object>> opens) {
        // Returns false without reading either map.
        return false;
    }


    @Override
    public boolean addReads(Object fromModule, Object toModule) {
        return false;
    }


    @Override
    public Object createModuleFromClassLoader(URLClassLoader classLoader, String moduleName, String[] requiredModules, String[] exports) throws IOException, URISyntaxException {
        // The class loader is not inspected and no module is created.
        return null;
    }


    @Override
    public void addReadsToClassModule(Object m1, Class<?> clazz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    }


    @Override
    public void addOpensFromClass(Class<?> clazz, String pkg, Object module1) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    }


    @Override
    public void addExportsFromClass(Class<?> clazz, String pkg, Object modObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    }


    @Override
    public void addExportsToAll(Object modAsObject, String[] packages) {
    }


    @Override
    public Object locateModuleByName(String moduleName) {
        return null;
    }


    @Override
    public ClassLoader getPlatformClassLoader() {
        // This is null, not a real loader, so callers that need the platform loader must handle
        // its absence.
        return null;
    }


    @Override
    public String getModuleName(Object module) {
        return null;
    }
}
