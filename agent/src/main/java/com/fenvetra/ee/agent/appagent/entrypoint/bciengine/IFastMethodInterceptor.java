package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * An interceptor called by numeric id from instrumented code through the fast method interceptor
 * delegator, without building a {@link MethodExecutionEnvironment}.
 */
public interface IFastMethodInterceptor
{
    /**
     * @return state handed back to {@link #onMethodEnd} for the same call
     */
    Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues,
                         int transformationId);

    /**
     * The state is what onMethodBegin returned for this call, or null when begin ran before a
     * delegator was registered.
     */
    void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                     Throwable thrownException, Object returnValue, int transformationId);

    /**
     * Anything thrown out of the delegator's mid-method call is caught at the boot entry point.
     */
    void onMethodMiddle(Object invokedObject, String className, String methodName, Object[] paramValues,
                        Object[] localVariables, int lineNum, int transformationId, int midMethodId);

    int getInterceptorId();

    boolean shouldPassParamsToOnMethodBegin();

    boolean shouldPassReturnValueToOnMethodEnd();

    boolean shouldCallOnMethodEnd();

    boolean skipReentrantCheck();

    boolean usesInlineInterceptor();
}
