package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Interceptor whose template is injected inline; it is also called through
 * {@link InlineInterceptorDelegator} where the template cannot be inlined.
 */
public interface IInlineInterceptor
{
    /**
     * The transformationId is the key this interceptor was registered under; additionalArgument is
     * passed through unchanged.
     */
    void methodStart(Object invokedObject, String className, String methodName, Object[] paramValues,
                     int transformationId, Object additionalArgument);

    void methodEnd(Object invokedObject, String className, String methodName, Object[] paramValues,
                   Throwable thrownException, Object returnValue, int transformationId, Object additionalArgument);
}
