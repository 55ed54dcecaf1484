/*
 * Holds the registered delegator, the delegator factory and three switches in volatile static
 * fields, set by the agent and read by instrumented code on any thread.
 * createMethodDelegatorInterceptor reads the factory once, asks it for a delegator and applies the
 * privileged-action flag and logger to the result; getTransformationId reads only the registered
 * delegator. The factory and switches need to be set before instrumented classes ask for
 * delegators, since a delegator created earlier is the no-op one or lacks later settings.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Static entry point that instrumented code calls to get the delegator of its method's
 * {@link AMethodInterceptor}s. The switches set here are applied to each delegator created.
 */
public final class MethodInterceptorDelegatorBoot
{
    /**
     * Separate from the factory: only getTransformationId uses it, so while this is null the id is
     * 0 even when a factory is registered.
     */
    private static volatile IMethodInterceptorDelegator delegator;

    private static volatile IMethodInterceptorDelegatorFactory factory;

    /**
     * Read only when a delegator is created; a delegator already handed out is not told when this
     * changes.
     */
    private static volatile boolean agentDisabled;

    private static volatile boolean usePrivilegedAction;

    private static volatile IAgentBootLogger logger;

    /**
     * Returned before registration, or when the agent is disabled: calls on it do nothing.
     */
    private static final IMethodInterceptorDelegator NOOP = new NoopDelegator();

    private MethodInterceptorDelegatorBoot()
    {
    }

    public static void register(IMethodInterceptorDelegator implementation)
    {
        delegator = implementation;
    }

    public static void registerFactory(IMethodInterceptorDelegatorFactory implementation)
    {
        factory = implementation;
    }

    public static IMethodInterceptorDelegator getRegisteredImplementation()
    {
        return delegator;
    }

    /**
     * Package-private, so only classes in this package can change the switches.
     */
    static void setAgentDisabled(boolean value)
    {
        agentDisabled = value;
    }

    static void setUsePrivilegedAction(boolean value)
    {
        usePrivilegedAction = value;
    }

    static void setLogger(IAgentBootLogger newLogger)
    {
        logger = newLogger;
    }

    /**
     * The transformation id of the interceptor running on this thread, 0 when none.
     */
    public static int getTransformationId()
    {
        IMethodInterceptorDelegator d = delegator;
        return d == null ? 0 : d.getTransformationId();
    }

    public static IMethodInterceptorDelegator createMethodDelegatorInterceptor(String[] interceptorClassNames,
                                                                               int[] transformationIds)
    {
        IMethodInterceptorDelegatorFactory f = factory;
        // Before a factory is registered, or while the agent is disabled, callers get the shared
        // no-op delegator instead of null, so instrumented code needs no null check.
        if (f == null || agentDisabled)
        {
            return NOOP;
        }
        try
        {
            IMethodInterceptorDelegator created = f.createMethodDelegatorInterceptor(interceptorClassNames, transformationIds);
            if (created == null)
            {
                return NOOP;
            }
            // Only true is pushed; when the flag is false the created delegator keeps its own
            // default.
            if (usePrivilegedAction)
            {
                created.setUsePrivilegedAction(true);
            }
            IAgentBootLogger l = logger;
            // A null logger leaves the created delegator's own logger in place.
            if (l != null)
            {
                created.setLogger(l);
            }
            return created;
        }
        catch (Throwable t)
        {
            // A failing or throwing factory is reported and falls back to the no-op delegator, so
            // the factory's exception does not propagate from here.
            BaseMethodInterceptorDelegatorBoot.safeError(t);
            return NOOP;
        }
    }

    private static final class NoopDelegator implements IMethodInterceptorDelegator
    {
        public int getTransformationId()
        {
            return 0;
        }

        public void safeOnMethodBegin(MethodExecutionEnvironment env)
        {
        }

        public void safeOnMethodEndNormal(MethodExecutionEnvironment env)
        {
        }

        public void safeOnMethodEndException(MethodExecutionEnvironment env)
        {
        }

        public boolean isDisabled()
        {
            // Reports disabled so callers checking the flag treat it as inactive; enable and the
            // setters are ignored, so it can never become active.
            return true;
        }

        public void disable()
        {
        }

        public void enable()
        {
        }

        public void setAgentDisabled(boolean value)
        {
        }

        public void safeWarn(String msg, Throwable t)
        {
        }

        public void safeError(Throwable t)
        {
        }

        public void setUsePrivilegedAction(boolean usePrivilegedAction)
        {
        }

        public void setLogger(IAgentBootLogger newLogger)
        {
        }
    }
}
