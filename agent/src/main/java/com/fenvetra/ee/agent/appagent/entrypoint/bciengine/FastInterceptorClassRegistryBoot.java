/*
 * Gives boot-loaded instrumented code static access to the fast interceptor registry the agent
 * registers. Every method reads the volatile field once, so its null check and its call see the
 * same registry even if register runs meanwhile. Without a registry, most methods return a neutral
 * value: no instance, not registered, ordinal -1, zero running traces, and collection capture
 * counted as disabled. The activity interceptor id getters at the end have no such fallback.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side access to the fast interceptor registry. Interceptor ids index an array in the
 * registered implementation; each fast interceptor type has a fixed id there, and ids past the
 * fixed ones are handed out by {@link IFastInterceptorClassRegistry#getNewInterceptorId()}.
 */
public final class FastInterceptorClassRegistryBoot
{
    private static volatile IFastInterceptorClassRegistry registry;

    private FastInterceptorClassRegistryBoot()
    {
    }

    public static void register(IFastInterceptorClassRegistry implementation)
    {
        registry = implementation;
    }

    public static IFastInterceptorClassRegistry getRegisteredImplementation()
    {
        return registry;
    }

    public static void bindFastInterceptorInstance(IFastMethodInterceptor instance)
    {
        IFastInterceptorClassRegistry r = registry;
        // A null instance is dropped here and never reaches the registry.
        if (r != null && instance != null)
        {
            r.bindFastInterceptorInstance(instance);
        }
    }

    public static void bindFastInterceptorInstance(IFastMethodInterceptor instance, boolean doReplace)
    {
        IFastInterceptorClassRegistry r = registry;
        if (r != null && instance != null)
        {
            // doReplace is passed through unchanged; what it does is up to the registry.
            r.bindFastInterceptorInstance(instance, doReplace);
        }
    }

    public static IFastMethodInterceptor getFastInterceptorInstance(int fastInterceptorId)
    {
        IFastInterceptorClassRegistry r = registry;
        return r != null ? r.getFastInterceptorInstance(fastInterceptorId) : null;
    }

    public static boolean isRegistered(String interceptorClassName)
    {
        IFastInterceptorClassRegistry r = registry;
        return r != null && r.isRegistered(interceptorClassName);
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends AMethodInterceptor> getFastClass(String className)
    {
        IFastInterceptorClassRegistry r = registry;
        // The registry's class is recast through the raw Class type to the AMethodInterceptor
        // bound. This unchecked cast does no runtime check, so a class of another type fails only
        // where it is used.
        return r != null ? (Class<? extends AMethodInterceptor>) (Class) r.getFastClass(className) : null;
    }

    public static int getFastNoReentrantCheckTestInterceptorOrdinal()
    {
        IFastInterceptorClassRegistry r = registry;
        return r != null ? r.getFastNoReentrantCheckTestInterceptorOrdinal() : -1;
    }

    public static boolean isDisableCollectionCaptureInstrumentation()
    {
        IFastInterceptorClassRegistry r = registry;
        // True when there is no registry, so collection capture counts as disabled until the agent
        // registers one.
        return r == null || r.isDisableCollectionCaptureInstrumentation();
    }

    public static void setDisableCollectionCaptureInstrumentation(boolean disable)
    {
        IFastInterceptorClassRegistry r = registry;
        if (r != null)
        {
            r.setDisableCollectionCaptureInstrumentation(disable);
        }
    }

    public static int getActivityTracesThatAreRunning()
    {
        IFastInterceptorClassRegistry r = registry;
        return r != null ? r.getActivityTracesThatAreRunning() : 0;
    }

    public static int incrementActivityTracesThatAreRunning(int incrBy)
    {
        IFastInterceptorClassRegistry r = registry;
        // Without a registry the increment is not recorded and 0 comes back.
        return r != null ? r.incrementActivityTracesThatAreRunning(incrBy) : 0;
    }

    public static int getActivityMarkerInterceptorId()
    {
        // These activity getters dereference the registry directly. They must be called only after
        // register; before that they throw NullPointerException.
        return registry.getActivityMarkerInterceptorId();
    }

    public static int getActivityProcessingLoopInterceptorId()
    {
        return registry.getActivityProcessingLoopInterceptorId();
    }

    public static int getActivityProducerInProcessCorrelationInterceptorId()
    {
        return registry.getActivityProducerInProcessCorrelationInterceptorId();
    }

    public static int getActivityProducerMultiExitInterceptorId()
    {
        return registry.getActivityProducerMultiExitInterceptorId();
    }

    public static int getActivityProducerOutgoingCorrelationInterceptorId()
    {
        return registry.getActivityProducerOutgoingCorrelationInterceptorId();
    }
}
