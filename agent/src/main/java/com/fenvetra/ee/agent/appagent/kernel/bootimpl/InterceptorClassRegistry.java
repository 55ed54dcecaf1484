/*
 * Stores interceptor classes and static interceptor instances under a caller-supplied key, and
 * caches each interceptor's name, description and priority under its actual class name. Binding
 * fills the caches only when the class name is not yet cached, so each interceptor class is read
 * once. Binding a class creates a temporary instance with newInstance to read those values; if
 * that fails, the class name is used as both name and description, with priority 0. All maps are
 * static, so every registry instance shares them.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of interceptor classes and static interceptor objects, with caches of
 * interceptor names, descriptions and priorities keyed by interceptor class name.
 */
public class InterceptorClassRegistry implements IInterceptorClassRegistry {
    /**
     * Keyed by the className argument, which can differ from the bound class's getName(), while
     * the name caches below always use getName().
     */
    private static final ConcurrentHashMap<String, Class<? extends AMethodInterceptor>> interceptorClasses =
    		new ConcurrentHashMap<String, Class<? extends AMethodInterceptor>>();

    private static final ConcurrentHashMap<String, AMethodInterceptor> staticInterceptorObjects = new ConcurrentHashMap<String, AMethodInterceptor>();

    /**
     * The presence of an entry here is what initNameCache uses to decide that a class is already
     * cached.
     */
    private static final ConcurrentHashMap<String, String> classNameToNameMap = new ConcurrentHashMap<String, String>(128);

    private static final ConcurrentHashMap<String, String> classNameToDescMap = new ConcurrentHashMap<String, String>(128);

    private static final ConcurrentHashMap<String, Integer> classNameToPriorityMap = new ConcurrentHashMap<String, Integer>(128);

    /**
     * Reverse lookup from display name to class name. When two classes report the same name, the
     * later binding overwrites the earlier one.
     */
    private static final ConcurrentHashMap<String, String> nameToClassNameMap = new ConcurrentHashMap<String, String>(128);

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bootimpl" + InterceptorClassRegistry.class.getSimpleName());
    /**
     * Also records the object's class, so getClass works for statically bound objects too.
     */
    public static final void bindStaticInterceptorObject(String className, AMethodInterceptor object) {
        staticInterceptorObjects.put(className, object);
        interceptorClasses.put(className, object.getClass());
        initNameCache(object);
    }

    public final void bindClass(String className, Class<? extends AMethodInterceptor> clazz) {
        interceptorClasses.put(className, clazz);
        initNameCache(clazz);
    }

    public static final Class<? extends AMethodInterceptor> getClass(String className) {
        return interceptorClasses.get(className);
    }

    public static final AMethodInterceptor getStaticInterceptorObject(String className) {
        return staticInterceptorObjects.get(className);
    }

    /**
     * The new instance exists only to read its name, description and priority, and is then
     * dropped.
     */
    protected static final void initNameCache(Class<? extends AMethodInterceptor> interceptorClass) {
        String name = classNameToNameMap.get(interceptorClass.getName());
        if(name == null){
            try {
                AMethodInterceptor methodInterceptor = interceptorClass.newInstance();
                _initNameCache(methodInterceptor);

            } catch (Throwable t){
                Console.out().println("Error instantiating interceptor "+interceptorClass.getName()+", reason "+t);
                t.printStackTrace(Console.out());
                // On failure the class name fills all four caches, so later lookups find entries
                // instead of retrying newInstance.
                name = interceptorClass.getName();
                classNameToNameMap.put(name, name);
                classNameToDescMap.put(name, name);
                nameToClassNameMap.put(name, name);
                classNameToPriorityMap.put(interceptorClass.getName(), 0);
            }
        }
    }

    public static final void initNameCache(AMethodInterceptor instance) {
        String name = classNameToNameMap.get(instance.getClass().getName());
        if(name == null){
            _initNameCache(instance);
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so an interceptor whose getName returns null
     * makes these puts throw a NullPointerException.
     */
    private static final void _initNameCache(AMethodInterceptor instance){
        String name = instance.getName();
        String desc = instance.getDescription();
        int priority = instance.getPriority();

        String className = instance.getClass().getName();
        classNameToNameMap.put(className, name);
        // A null description falls back to the name.
        classNameToDescMap.put(className, desc !=  null ?  desc : name);
        nameToClassNameMap.put(name, className);
        classNameToPriorityMap.put(className, priority);
    }

    /**
     * The reverse entry is removed by interceptor.getName(), so the instance passed in must report
     * the same name that was cached.
     */
    protected final void removeFromNameCache(Class<? extends AMethodInterceptor> interceptorClass,
                                            AMethodInterceptor interceptor){
        classNameToNameMap.remove(interceptorClass.getName());
        classNameToDescMap.remove(interceptorClass.getName());
        nameToClassNameMap.remove(interceptor.getName());
        classNameToPriorityMap.remove(interceptorClass.getName());
    }

    public final String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass){
        return classNameToNameMap.get(interceptorClass.getName());
    }

    public final String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass){
        return classNameToDescMap.get(interceptorClass.getName());
    }

    /**
     * An unregistered class gets priority 0, the same as one whose instantiation failed.
     */
    public final int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptorClass){
        Integer i = classNameToPriorityMap.get(interceptorClass.getName());
        return i == null ? 0 : i;
    }

    public final String getInterceptorClassName(String name) {
        return nameToClassNameMap.get(name);
    }
}
