/*
 * Static hooks that instrumented code calls at the start, middle and end of a method with a fast
 * interceptor, each forwarding to the delegator the agent registers. The base delegator holder
 * also registers it here when its implementation implements the fast interface. Begin hooks return
 * an opaque Object; end hooks take a state Object and forward it to the delegator unchanged.
 * Before registration, begin returns null and the other hooks do nothing. Each hook reads the
 * volatile field once, so its null check and call use the same delegator.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Static entry points that instrumented code calls around a method for fast interceptors. Before
 * the agent registers its delegator every call does nothing.
 */
public final class FastMethodInterceptorDelegatorBoot
{
    private static volatile IFastMethodInterceptorDelegator delegator;

    private FastMethodInterceptorDelegatorBoot()
    {
    }

    public static void register(IFastMethodInterceptorDelegator implementation)
    {
        delegator = implementation;
    }

    public static IFastMethodInterceptorDelegator getRegisteredImplementation()
    {
        return delegator;
    }

    /**
     * The transformation id of the interceptor running on this thread, 0 when none.
     */
    public static int getTransformationId()
    {
        IFastMethodInterceptorDelegator d = delegator;
        // Also 0 when no delegator is registered, the same value as when no interceptor is
        // running.
        return d == null ? 0 : d.getTransformationId();
    }

    public static Object safeOnMethodBegin(int fastInterceptorId, int transformationId, Object invokedObject,
                                           String className, String methodName, Object[] paramValues)
    {
        IFastMethodInterceptorDelegator d = delegator;
        // Null while no delegator is registered; otherwise whatever the delegator returns.
        return d == null ? null
                : d.safeOnMethodBegin(fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues);
    }

    public static Object safeOnMethodBeginNoReentrantCheck(int fastInterceptorId, int transformationId,
                                                           Object invokedObject, String className, String methodName,
                                                           Object[] paramValues)
    {
        IFastMethodInterceptorDelegator d = delegator;
        // Same as safeOnMethodBegin, but routed to the delegator's NoReentrantCheck variant.
        return d == null ? null
                : d.safeOnMethodBeginNoReentrantCheck(fastInterceptorId, transformationId, invokedObject, className,
                        methodName, paramValues);
    }

    public static void safeOnMethodEndNormal(int fastInterceptorId, int transformationId, Object invokedObject,
                                             String className, String methodName, Object[] paramValues, Object state,
                                             Object returnValue)
    {
        IFastMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            // Normal and exception exits share one delegator method. A normal exit passes a null
            // throwable and the return value; an exception exit passes the throwable and a null
            // return value. A null return value alone therefore does not tell the exits apart, but
            // a non-null throwable does.
            d.safeOnMethodEnd(fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues,
                    state, null, returnValue);
        }
    }

    public static void safeOnMethodEndException(int fastInterceptorId, int transformationId, Object invokedObject,
                                                String className, String methodName, Object[] paramValues,
                                                Object state, Throwable thrownException)
    {
        IFastMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.safeOnMethodEnd(fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues,
                    state, thrownException, null);
        }
    }

    public static void safeOnMethodEndNoReentrantCheckNormal(int fastInterceptorId, int transformationId,
                                                             Object invokedObject, String className,
                                                             String methodName, Object[] paramValues, Object state,
                                                             Object returnValue)
    {
        IFastMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            // The no-reentrant-check ends fill the throwable and return value slots the same way
            // as the ends above.
            d.safeOnMethodEndNoReentrantCheck(fastInterceptorId, transformationId, invokedObject, className,
                    methodName, paramValues, state, null, returnValue);
        }
    }

    public static void safeOnMethodEndNoReentrantCheckException(int fastInterceptorId, int transformationId,
                                                                Object invokedObject, String className,
                                                                String methodName, Object[] paramValues,
                                                                Object state, Throwable thrownException)
    {
        IFastMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            d.safeOnMethodEndNoReentrantCheck(fastInterceptorId, transformationId, invokedObject, className,
                    methodName, paramValues, state, thrownException, null);
        }
    }

    public static void safeOnMethodMiddle(int fastInterceptorId, int transformationId, int midMethodId,
                                          Object invokedObject, String className, String methodName,
                                          Object[] paramValues, Object[] localVars, int lineNum)
    {
        IFastMethodInterceptorDelegator d = delegator;
        if (d != null)
        {
            // Any throwable from the delegator is logged through the base delegator holder and not
            // rethrown, so the instrumented method continues. localVars and lineNum are forwarded
            // as given.
            try
            {
                d.safeOnMethodMiddle(fastInterceptorId, transformationId, midMethodId, invokedObject, className,
                        methodName, paramValues, localVars, lineNum);
            }
            catch (Throwable t)
            {
                BaseMethodInterceptorDelegatorBoot.safeError(t);
            }
        }
    }
}
