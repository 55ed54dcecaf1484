package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

/**
 * The class represents information available about a class when we have not loaded BCI classes yet and therefore
 * cannot perform introspection on the class' methods, annotations and superclass hierarchy.
 *
 */
public class BasicClassInfo {

    /**
     * Class loader from which the class originated.
     */
    private ClassLoader loader;

    /**
     * Fully qualified name of the class.
     */
    private String className;

    /*
     * The module to which the class was loaded.
     */
    private Object module;

    /**
     * The module stays null with this constructor.
     */
    public BasicClassInfo(ClassLoader loader, String className) {
        this.loader = loader;
        this.className = className;
    }

    public BasicClassInfo(ClassLoader loader, String className, Object module) {
        this(loader, className);
        this.module = module;
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public String getClassName() {
        return className;
    }

    public Object getModule() {
        return module;
    }

    /**
     * Prints only the class name. The loader and module are left out.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("className='").append(className).append('\'');

        return sb.toString();
    }

    /**
     * Reuses this instance for another class. The name is converted to internal slash form, for
     * example java.lang.String becomes java/lang/String.
     */
    public void reset(final Class clazz, Object module) {
        this.loader = ReflectionUtilityCommon.getClassLoader(clazz);
        // The name is stored in slash form, which the filters compare against.
        this.className = AgentReflectionUtility.getClassName(clazz).replace('.', '/');
        this.module = module;
    }
}
