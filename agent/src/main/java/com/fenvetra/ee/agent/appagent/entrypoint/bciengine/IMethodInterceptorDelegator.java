package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Calls the {@link AMethodInterceptor}s of one instrumented method; instrumented code creates one
 * through {@link MethodInterceptorDelegatorBoot#createMethodDelegatorInterceptor(String[], int[])}.
 */
public interface IMethodInterceptorDelegator extends IBaseMethodInterceptorDelegator
{
    int getTransformationId();

    void safeOnMethodBegin(MethodExecutionEnvironment env);

    /**
     * Normal and exceptional ends are separate calls, so env itself need not say which one
     * happened.
     */
    void safeOnMethodEndNormal(MethodExecutionEnvironment env);

    void safeOnMethodEndException(MethodExecutionEnvironment env);
}
