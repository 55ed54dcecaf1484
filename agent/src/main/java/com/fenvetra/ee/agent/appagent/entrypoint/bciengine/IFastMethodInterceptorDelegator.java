/*
 * Instrumented code passes the interceptor id, transformation id and call details as plain
 * arguments instead of building a MethodExecutionEnvironment.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Dispatches calls from instrumented code to fast interceptors by interceptor id.
 */
public interface IFastMethodInterceptorDelegator extends IBaseMethodInterceptorDelegator
{
    int getTransformationId();

    /**
     * The returned Object is the state that the end call for the same invocation receives,
     * matching the begin and end pairing of IFastMethodInterceptor.
     */
    Object safeOnMethodBegin(int fastInterceptorId, int transformationId, Object invokedObject, String className,
                             String methodName, Object[] paramValues);

    /**
     * Separate entry point for calls made without the reentrance check; each begin variant has an
     * end variant of the same name, and state from a begin goes to its matching end.
     */
    Object safeOnMethodBeginNoReentrantCheck(int fastInterceptorId, int transformationId, Object invokedObject,
                                             String className, String methodName, Object[] paramValues);

    void safeOnMethodEnd(int fastInterceptorId, int transformationId, Object invokedObject, String className,
                         String methodName, Object[] paramValues, Object state, Throwable thrownException,
                         Object returnValue);

    void safeOnMethodEndNoReentrantCheck(int fastInterceptorId, int transformationId, Object invokedObject,
                                         String className, String methodName, Object[] paramValues, Object state,
                                         Throwable thrownException, Object returnValue);

    void safeOnMethodMiddle(int fastInterceptorId, int transformationId, int midMethodId, Object invokedObject,
                            String className, String methodName, Object[] paramValues, Object[] localVars,
                            int lineNum);
}
