/*
 * Builds the delegator that MethodInterceptorDelegatorBoot hands out for one instrumented method's
 * interceptors.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

public interface IMethodInterceptorDelegatorFactory
{
    IMethodInterceptorDelegator createMethodDelegatorInterceptor(String[] interceptorClassNames, int[] transformationIds);
}
