/*
 * Holds one inline interceptor per transformation id in a static map, filled by
 * registerInterceptor and read on each begin and end call. Both dispatch methods look the
 * interceptor up, return at once when none is registered or the shared boot switch reports the
 * agent disabled, and otherwise pass the call on, sending any Throwable to the shared error
 * handler. The fastInterceptorId argument is not used for the lookup.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls inline interceptors by transformation id where their template could not be inlined.
 */
public final class InlineInterceptorDelegator
{
    /**
     * A concurrent map lets registration run alongside dispatch on application threads without
     * locking; a later registration under the same id replaces the earlier one.
     */
    private static final ConcurrentHashMap<Integer, IInlineInterceptor> interceptors =
            new ConcurrentHashMap<Integer, IInlineInterceptor>();

    private InlineInterceptorDelegator()
    {
    }

    public static void registerInterceptor(int transformationId, IInlineInterceptor interceptor)
    {
        // ConcurrentHashMap rejects null values, so a null interceptor is skipped instead of
        // throwing, and any interceptor already bound to that id stays in place.
        if (interceptor != null)
        {
            interceptors.put(transformationId, interceptor);
        }
    }

    public static void safeOnMethodBegin(int fastInterceptorId, int transformationId, Object invokedObject,
                                         String className, String methodName, Object[] paramValues,
                                         Object additionalArgument)
    {
        IInlineInterceptor interceptor = interceptors.get(transformationId);
        // The lookup comes first, so an unregistered id returns before the disabled flag is read.
        if (interceptor == null || BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            return;
        }
        try
        {
            interceptor.methodStart(invokedObject, className, methodName, paramValues, transformationId,
                    additionalArgument);
        }
        catch (Throwable t)
        {
            // Catching here keeps an interceptor failure out of the instrumented method, whose own
            // return value and exception are untouched.
            BaseMethodInterceptorDelegatorBoot.safeError(t);
        }
    }

    public static void safeOnMethodEnd(int fastInterceptorId, int transformationId, Object invokedObject,
                                       String className, String methodName, Object[] paramValues,
                                       Throwable thrownException, Object returnValue, Object additionalArgument)
    {
        IInlineInterceptor interceptor = interceptors.get(transformationId);
        if (interceptor == null || BaseMethodInterceptorDelegatorBoot.isDisabled())
        {
            return;
        }
        try
        {
            interceptor.methodEnd(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    transformationId, additionalArgument);
        }
        catch (Throwable t)
        {
            BaseMethodInterceptorDelegatorBoot.safeError(t);
        }
    }
}
