/*
 * Describes one framework's diagnostic-context API: the key to store under, the class name, the
 * put and remove method names with their parameter types, and the slot in
 * LogGuidInjectionReflector's caches. The reflector reads it on every tag and untag. The
 * parameter-type arrays are kept as passed in, not copied.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public class LogGuidInjector {

    private final String key;
    private final String className;
    private final String putMethod;
    private final Class[] putArgs;
    private final String removeMethod;
    private final Class[] removeArgs;
    /**
     * Must be 0 to 2, the length of the reflector's cache arrays. Two injectors with the same
     * index would share cached classes and methods.
     */
    private final int cacheIndex;

    public LogGuidInjector(String key, String className, String putMethod, Class[] putArgs, String removeMethod, Class[] removeMethodArgs, int cacheIndex) {
        this.key = key;
        this.className = className;
        this.putMethod = putMethod;
        this.putArgs = putArgs;
        this.removeMethod = removeMethod;
        this.removeArgs = removeMethodArgs;
        this.cacheIndex = cacheIndex;
    }

    public String getKey() {
        return key;
    }

    public String getClassName() {
        return className;
    }

    public String getPutMethod() {
        return putMethod;
    }

    public Class[] getPutArgs() {
        return putArgs;
    }

    public String getRemoveMethod() {
        return removeMethod;
    }

    public Class[] getRemoveArgs() {
        return removeArgs;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }
}
