/*
 * Forwards interceptor class lookups to one registry installed by register and kept in a volatile
 * static field. Each method reads the field once into a local, so a concurrent register cannot
 * swap the registry between the null check and the call. Until a registry is installed, bindClass
 * does nothing and lookups return defaults: the class name for name and description, 0 for
 * priority and null for a class name.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side access to the interceptor class registry the agent registers at start.
 */
public final class InterceptorClassRegistryBoot
{
    private static volatile IInterceptorClassRegistry registry;

    private InterceptorClassRegistryBoot()
    {
    }

    public static void register(IInterceptorClassRegistry implementation)
    {
        registry = implementation;
    }

    public static IInterceptorClassRegistry getRegisteredImplementation()
    {
        return registry;
    }

    public static void bindClass(String className, Class<? extends AMethodInterceptor> clazz)
    {
        // Bindings made before register are not kept for a later registry.
        IInterceptorClassRegistry r = registry;
        if (r != null)
        {
            r.bindClass(className, clazz);
        }
    }

    /**
     * Falls back to the class name before registration.
     */
    public static String getInterceptorName(Class<? extends AMethodInterceptor> interceptorClass)
    {
        IInterceptorClassRegistry r = registry;
        return r != null ? r.getInterceptorName(interceptorClass) : interceptorClass.getName();
    }

    public static String getInterceptorDescription(Class<? extends AMethodInterceptor> interceptorClass)
    {
        IInterceptorClassRegistry r = registry;
        // Before registration the description equals the name, both being the class name.
        return r != null ? r.getInterceptorDescription(interceptorClass) : interceptorClass.getName();
    }

    public static int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptorClass)
    {
        IInterceptorClassRegistry r = registry;
        return r != null ? r.getInterceptorPriority(interceptorClass) : 0;
    }

    public static String getInterceptorClassName(String name)
    {
        IInterceptorClassRegistry r = registry;
        return r != null ? r.getInterceptorClassName(name) : null;
    }
}
