package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Boot-side holder of the delegator switches. The agent registers its implementation at start;
 * until then every call is a no-op and the agent counts as disabled.
 */
public final class BaseMethodInterceptorDelegatorBoot
{
    private static volatile IBaseMethodInterceptorDelegator delegator;

    private BaseMethodInterceptorDelegatorBoot()
    {
    }

    public static void register(IBaseMethodInterceptorDelegator implementation)
    {
        delegator = implementation;
        // One registration also serves the fast path when the implementation supports it.
        if (implementation instanceof IFastMethodInterceptorDelegator)
        {
            FastMethodInterceptorDelegatorBoot.register((IFastMethodInterceptorDelegator) implementation);
        }
    }

    public static IBaseMethodInterceptorDelegator getRegisteredImplementation()
    {
        return delegator;
    }

    public static boolean isDisabled()
    {
        IBaseMethodInterceptorDelegator d = delegator;
        // Nothing registered yet counts as disabled.
        return d == null || d.isDisabled();
    }

    /**
     * Disables interception on the fast and the environment based delegators alike.
     */
    public static void disable()
    {
        // Acts only on registered delegators; before registration there is nothing to switch.
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.disable();
        }
        IMethodInterceptorDelegator m = MethodInterceptorDelegatorBoot.getRegisteredImplementation();
        if (m != null)
        {
            m.disable();
        }
    }

    public static void enable()
    {
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.enable();
        }
        IMethodInterceptorDelegator m = MethodInterceptorDelegatorBoot.getRegisteredImplementation();
        if (m != null)
        {
            m.enable();
        }
    }

    /**
     * The agent-wide switch, set when the agent could not start or is disabled from the controller.
     * It is kept in {@link MethodInterceptorDelegatorBoot} too, since environment based delegators
     * are created per instrumented call.
     */
    public static void setAgentDisabled(boolean value)
    {
        // The static switch is written first, so delegators created after this point start with
        // the new value.
        MethodInterceptorDelegatorBoot.setAgentDisabled(value);
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.setAgentDisabled(value);
        }
        IMethodInterceptorDelegator m = MethodInterceptorDelegatorBoot.getRegisteredImplementation();
        if (m != null)
        {
            m.setAgentDisabled(value);
        }
    }

    public static void setUsePrivilegedAction(boolean usePrivilegedAction)
    {
        // Kept statically for the same reason as the agent-wide switch.
        MethodInterceptorDelegatorBoot.setUsePrivilegedAction(usePrivilegedAction);
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.setUsePrivilegedAction(usePrivilegedAction);
        }
        IMethodInterceptorDelegator m = MethodInterceptorDelegatorBoot.getRegisteredImplementation();
        if (m != null)
        {
            m.setUsePrivilegedAction(usePrivilegedAction);
        }
    }

    public static void setLogger(IAgentBootLogger logger)
    {
        // Kept statically for the same reason as the agent-wide switch.
        MethodInterceptorDelegatorBoot.setLogger(logger);
        IBaseMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.setLogger(logger);
        }
        IMethodInterceptorDelegator m = MethodInterceptorDelegatorBoot.getRegisteredImplementation();
        if (m != null)
        {
            m.setLogger(logger);
        }
    }

    /**
     * Logs without ever throwing; before registration the throwable goes to the console.
     */
    public static void safeError(Throwable t)
    {
        IBaseMethodInterceptorDelegator d = delegator;
        try
        {
            if (d != null)
            {
                d.safeError(t);
            }
            else if (t != null)
            {
                System.out.println("Exception caught: " + t);
            }
        }
        catch (Throwable ignored)
        {
            // never throw into instrumented code
        }
    }

    /**
     * Errors the application must see even when they happen inside an interceptor: the virtual
     * machine is out of memory or stack, or the thread is being stopped.
     */
    @SuppressWarnings("deprecation")
    public static boolean shouldPropagateErrorToApplication(Throwable t)
    {
        // ThreadDeath is deprecated, hence the suppressed warning.
        return t instanceof VirtualMachineError || t instanceof ThreadDeath;
    }
}
